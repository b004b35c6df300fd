/*
 * Shows a dialog where the user can name a finished recording, optionally add it to the media
 * library, or throw it away. The constructor inflates the layout, finds the views and wires the
 * listeners. show() must be called next, because it creates the AlertDialog that both buttons
 * later dismiss. The library choice is kept in the static RecorderSettings.isPausedFlag, so it
 * carries over between dialog instances and is restored into the checkbox each time a dialog is
 * built.
 */
package com.dralatro.mp3recorder.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralatro.mp3recorder.FormatUtils;
import com.dralatro.mp3recorder.R;
import com.dralatro.mp3recorder.RecorderSettings;

import java.io.File;

public class SaveDialog extends Activity {
	
	ContentResolver contentResolver = null;
	
	Context context;
	View view;
	private String filePath;
	private String fileExtension;
	private AlertDialog dialog;
	private EditText nameField;
	
	ProgressBar conversionProgress;
	TextView conversionDetail;

	LinearLayout containerLayout;
	LinearLayout conversionContainer;
	
	CheckBox addLibraryCheckBox;

	AlertDialog.Builder builder;
	
	SharedPreferences preferences;
	
	/**
	 * The inflated view is held in a field and only attached to a dialog in show(), so the
	 * constructor can run before any dialog exists.
	 */
	public SaveDialog(Context context, String filePath, String fileExtension, ContentResolver contentResolver){
		
		this.contentResolver = contentResolver;
		
		this.context = context;
		this.filePath = filePath;
		this.fileExtension = fileExtension;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.custom_dialog, null);
		
		Button save = (Button) view.findViewById(R.id.bSave);
		Button cancel  = (Button) view.findViewById(R.id.bCancel);
		nameField = (EditText) view.findViewById(R.id.tbName);
		
		containerLayout = (LinearLayout) view.findViewById(R.id.linearContainer);
		
		conversionContainer = (LinearLayout) view.findViewById(R.id.linearContainerConversion);
		conversionProgress = (ProgressBar) view.findViewById(R.id.progressBarConversion);
		conversionDetail = (TextView) view.findViewById(R.id.convDetail);
		
		addLibraryCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAddLibrary);
		addLibraryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	   
		    	   // Remember whether the recording should be added to the media library
		    	   RecorderSettings.isPausedFlag = isChecked;
		    	   
		       }
		   });
		
		// The box is only ticked here, never cleared, so a false flag leaves the state the layout
		// gives it. Ticking it fires the listener, which writes the same true value back.
		if(RecorderSettings.isPausedFlag){
			addLibraryCheckBox.setChecked(true);
		}

		save.setOnClickListener(saveListener);
		cancel.setOnClickListener(cancelListener);
	
	}
		
	/**
	 * Discards the recording by deleting its file when it is present, then closes the dialog.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			
			dialog.dismiss();

		}
	};
	
	private View.OnClickListener saveListener = new View.OnClickListener(){
		public void onClick(View v) {
			
			// The name is taken as typed. Only an all-whitespace name is treated as no name.
			String name = nameField.getText().toString();

			// A blank name, a missing file or a failed rename keeps the original path, so the
			// library entry uses the unrenamed file.
			String outputName = filePath;

			// If a file name has been picked
			if(!"".equals(name.trim())){
				
				File recFile = new File(filePath);
				// Renames within the recording's own folder. The extension is appended as is, so
				// it must carry its own dot: "/sdcard/rec/tmp.mp3" with name "talk" and ".mp3"
				// becomes "/sdcard/rec/talk.mp3".
				String fileFolder = recFile.getParent() + "/";

				if(recFile.exists()){
					if (recFile.renameTo(new File(fileFolder + name + fileExtension)))
						outputName = fileFolder + name + fileExtension;
				}

			}
			
			try{
				
				// Add the recording to the media library
				if(RecorderSettings.isPausedFlag){
					
					File f = new File(outputName);
										
					try {
						// The initial capacity matches the six columns put below.
						ContentValues values = new ContentValues(6);
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName() );
						values.put(MediaStore.MediaColumns.TITLE, f.getName() );
						values.put(MediaStore.MediaColumns.DATA, outputName );
						values.put(MediaStore.MediaColumns.SIZE, f.length() );
						// The MIME subtype is the text after the last dot, so "talk.mp3" gives
						// "audio/mp3". A path with no dot would put the whole path after "audio/".
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + outputName.substring(outputName.lastIndexOf(".") + 1, outputName.length() ));
						// MediaStore stores duration in milliseconds, hence the factor of 1000 on
						// the seconds estimated from the file size.
						values.put(MediaStore.Audio.AudioColumns.DURATION, FormatUtils.bytesToSeconds(f.length()) * 1000);
						
						// A failed insert is only printed, so the dialog still closes and the
						// renamed file stays on disk.
						contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			dialog.dismiss();
			// Runs after every save, whether or not the rename or insert worked.
			RecorderSettings.isRecordingActive = true;
				
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	}
	
	/**
	 * Builds a new AlertDialog on each call and stores it in dialog, which the button listeners
	 * dismiss.
	 */
	public final void show(){		
		builder = new AlertDialog.Builder(context);
		builder.setView(view);
		dialog = builder.create();		
		dialog.show();		
	}
	
}
