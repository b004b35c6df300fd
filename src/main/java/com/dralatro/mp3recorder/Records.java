/*
 * Lists the recordings in RecorderSettings.storageDir as a selectable list. It plays the selected
 * one with a MediaPlayer and shows its time, a spectrum display and a waveform that can be dragged
 * to seek. onCreate scans the directory through listRecords, sorts the items and binds them to
 * RecordAdapter. Tapping a row (onListItemClick) replaces the player, starts playback and loads
 * the waveform on a background thread, which posts its result back through updateHandler; a long
 * press opens a menu of file actions instead. The selection is kept only as a file name in
 * selectedName, joined to storageDir for every file operation. Deletions rebuild the screen by
 * calling onCreate again with the saved bundle.
 */
package com.dralatro.mp3recorder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralatro.mp3recorder.audio.WaveformLoader;
import com.dralatro.mp3recorder.views.VisualizerView;
import com.dralatro.mp3recorder.views.WaveformView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the WaveformView seek listener, so dragging the waveform reaches
 * onSeeking, onSeekTo and onSeekFinished below; onPrepared and the scroll callbacks have empty
 * bodies.
 */
public class Records extends ListActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AbsListView.OnScrollListener, WaveformView.SeekListener 
{
/**
 * Replaced on each onCreate; it is null when listRecords cannot list the directory, and then no
 * adapter is set.
 */
private ArrayList<RecordingItem> records = new ArrayList<RecordingItem>();

private RecordAdapter adapter;

/**
 * File name of the chosen record, without the directory; an empty string means nothing is
 * selected, and the play, share and delete handlers then only show a toast.
 */
String selectedName = "";
/**
 * Row index handed to RecordAdapter for highlighting.
 */
int selectedPosition;
/**
 * Counts RecordAdapter.getView calls.
 */
int viewCount = 0;
/**
 * The single player for the selected file: it is created and prepared on each selection, and
 * released and set to null by stopPlayback or when another row is picked.
 */
private MediaPlayer player;

/**
 * Created on the main thread with the activity, so the one-second updateProgress ticks posted to
 * it run there.
 */
private final Handler handler = new Handler();
/**
 * The confirmation dialog opened last; the yes and no listeners dismiss whichever dialog is stored
 * here.
 */
AlertDialog dialog;

@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
    getMenuInflater().inflate(R.menu.records, menu);
    return true;
}

/**
 * Closes this list, which returns to the previous activity in the task.
 */
public void newRecord(View view)
{
	Records.this.finish();
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	try
	{
		// Kept so the delete listeners and reloadTask can re-run onCreate with the same bundle
		// after the files change.
		savedState = savedInstanceState;
		
	    File f = new File(RecorderSettings.storageDir);
	    // The result is null when the path is not a listable directory; the check below then
	    // leaves the list without an adapter.
	    records = listRecords(f);
		
		setContentView(R.layout.records);
		
	    if (records != null) {
	        // The order comes from RecordingItem's own Comparable implementation.
	        Collections.sort(records);
	        adapter = new RecordAdapter(this, records);
	        setListAdapter(adapter);
	    }
	    
	    TextView subHeader = (TextView)this.findViewById(R.id.textViewSubHeaderTile);
	    subHeader.setText(RecorderSettings.storageDir);
		subHeader.setTextAppearance(this, R.style.textShadow);

		// The play control is a TextView whose tag, "Play" or "Pause", records what the next tap
		// does; buttonPlayClick compares the tag, not the text.
		playButton = (TextView)findViewById(R.id.playButton);
		
		playButton.setTag("Play");
		playButton.setText("Play");
		
		timeView = (TextView)findViewById(R.id.TimeRecord);
		
	    // Long presses go to showRecordActions; its true result consumes the press, so no item
	    // click follows.
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
	            return showRecordActions((ListView)arg0, pos);
	        }
	    });

		// Screen density is read once here and passed to the waveform when its data arrives.
		DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		density = dm.density;
		
        // A re-run of onCreate ends the previous handler's chain before starting its own.
        if (updateHandler != null)
        	updateHandler.removeCallbacks(updateTask);
        updateHandler = new Handler();
        updateHandler.postDelayed(updateTask, 100);
        
        // Stored for the setupWaveform calls made from onListItemClick.
        context = this.getBaseContext();
        
        // Puts a new empty waveform view in the freshly inflated layout, so a rebuild after a
        // delete shows no old waveform.
        setupWaveform(context);
        
        // The layoutPub area is hidden once RecorderSettings reports its limit as reached.
        if (RecorderSettings.isLimitReached)
        	((RelativeLayout)findViewById(R.id.layoutPub)).setVisibility(View.GONE);
	}
	catch (Exception e)
	{
		Log.e("Notes.java", e.getMessage());
		
        // A failure while building the screen shows a toast and closes the activity.
        Toast msg = Toast.makeText(Records.this, "Error occured. Please try again later.", Toast.LENGTH_SHORT);
        msg.show();
		
		this.finish();
	}
}

/**
 * Selects and highlights the long-pressed row and prepares a new player for it, so the time label
 * shows the file's duration. It then shows the action menu; if preparing the file throws, the
 * outer catch is reached and no menu appears.
 */
protected final boolean showRecordActions(ListView parent, int pos) {

	try
	{
		final RecordingItem item = (RecordingItem)parent.getAdapter().getItem(pos);
		
		selectedPosition = pos;
		adapter.setSelectedIndex(selectedPosition);
		
		try
		{
			if (player != null) 
			{
				player.stop();
				player.release();
				playButton.setTag("Play");
				playButton.setText("Play");
				
				player = null;
				
				// The old player is released and a short pause follows before a new one opens the
				// next file.
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		selectedName = item.getName();
		
		// Here the player is only prepared, not started; playback begins when the play button is
		// tapped.
		player = new MediaPlayer();
		
		player.setDataSource(RecorderSettings.storageDir + item.getName());
		
		player.prepare();
		
		long playTime = player.getDuration(); 
		
		// A freshly prepared file always shows 00:00 as its position.
		String positionText = String.format("%02d:%02d",
  			  TimeUnit.MILLISECONDS.toMinutes(0),
  			  TimeUnit.MILLISECONDS.toSeconds(0));
		
		// Duration is shown as minutes and seconds within the hour. For 3,725,000 ms, the
		// remainder 125,000 gives 2 minutes and 125,000 % 60,000 = 5,000 gives 5 seconds, so
		// 02:05; whole hours are dropped.
		String durationText = String.format("%02d:%02d",
	    		  TimeUnit.MILLISECONDS.toMinutes(playTime%3600000),
	    		  TimeUnit.MILLISECONDS.toSeconds(playTime%3600000%60000));
		
		timeView.setText(positionText + " / " + durationText);
		
	    // The which indices 0 to 4 below follow the order of R.array.actionRecords: open
	    // elsewhere, share, ringtone, delete, delete all.
	    new AlertDialog.Builder(this)
	    .setTitle(R.string.recordActions)
	    .setItems(R.array.actionRecords, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int which) {

	        	// Set again from the item captured when the menu opened, so the chosen action
	        	// applies to the long-pressed row.
	        	selectedName = item.getName();
	        	
	            if(which==0)//Play
	            {
					// Hands the file, as a file URI with an audio MIME type, to whichever app
					// handles ACTION_VIEW.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri data = Uri.fromFile(new File(RecorderSettings.storageDir + selectedName));
					intent.setDataAndType(data, "audio/*");
					startActivity(intent);
	            }
	            else if(which==1)//Share
	            {
	            	shareRecord();
	            }
	            else if(which==2)//Set as Ringtone
	            {
	            	try
	            	{
	            		// Failures such as a SecurityException from writing system settings are
	            		// caught and reported with a toast.
	            		Uri uri = Uri.parse("file://" + RecorderSettings.storageDir+selectedName);
					    RingtoneManager.setActualDefaultRingtoneUri(Records.this, RingtoneManager.TYPE_RINGTONE, uri);
	            	}
	            	catch(Exception e)
	            	{
	            		e.printStackTrace();
	            		Toast.makeText(Records.this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
	            	}
	            }
	            else if(which==3)//Delete
	            {
	    	    	confirmDelete(); 
	            }
	            else if(which==4)//Delete All
	            {
	    	    	{
	    				// Builds the same delete-all confirmation as trashAllClick; its yes button
	    				// runs deleteAllListener.
	    				AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(Records.this);
	    				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    				View layout = inflater.inflate(R.layout.confirm_dialog, null);
	    				confirmBuilder.setView(layout);
	    				
	    				// Stored in the field so the shared listeners can dismiss it.
	    				dialog = confirmBuilder.create();
	    				dialog.show();

	    				TextView txtAlertTitle = (TextView)layout.findViewById(R.id.textView1);
	    				txtAlertTitle.setText(R.string.recordDeleteAll);
	    				
	    				Button btnYes = (Button)layout.findViewById(R.id.btnYes);
	    				Button btnNo = (Button)layout.findViewById(R.id.btnNo);
	    				
	    				btnYes.setOnClickListener(deleteAllListener);
	    				btnNo.setOnClickListener(cancelListener);
	    			}
	            }
	        }
	    })
	    .create()
	    .show();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
  return true;
}

/**
 * Toggles the prepared player, using the button tag as the state. With no selection it only shows
 * a toast; with a selection but no player it does nothing. onListItemClick calls it with a null
 * view to start playback right after a selection.
 */
public void buttonPlayClick(View view)
{
	if (selectedName.length() == 0)
	{
		Toast toast = Toast.makeText(Records.this, "Please select first a record in the list", Toast.LENGTH_SHORT);
		toast.show();
	}
	else
	{
		if (player != null) 
		{
			String tagPlay = playButton.getTag().toString().trim();
        	int r = tagPlay.compareTo("Play");
        	
			if (r == 0)
			{
				playButton.setTag("Pause");
				playButton.setText("Pause");
	        	
	        	try
	        	{
					// Starting also begins the one-second progress loop and attaches the spectrum
					// visualizer to this player's audio session.
					player.start();
					updateProgress();
					startVisualizer();
	        	}
	        	catch(IllegalStateException i)
	        	{
	        		player.pause();
	        	}
			}
			else
			{
				playButton.setTag("Play");
				playButton.setText("Play");
	        	
				player.pause();
			}
		}
	}
}

/**
 * Updates the waveform cursor and time label from the player, then re-posts itself after one
 * second while the player is playing. When playback has stopped, through a pause or the end of the
 * file, the chain ends: the button returns to Play and the cursor goes back to 0. While seeking is
 * set, the player position is not read, so a drag in progress is not overwritten.
 */
public final void updateProgress()
{
	try
	{
		long  position = 0;
        long  duration = 0;
		
		if (!seeking)
		{
			if (player != null)
			{
				seekPosition = player.getCurrentPosition();
				// The waveform takes seconds, and the division is on longs before the cast, so
				// 12,750 ms becomes 12.
				waveform.setPlaybackPosition((double)(seekPosition / 1000));
				waveform.invalidate();
				
				position = player.getCurrentPosition();
				duration = player.getDuration();
			}
			
			if ((player != null) && player.isPlaying()) 
			{
				String positionText = String.format("%02d:%02d",
			    		  TimeUnit.MILLISECONDS.toMinutes(position%3600000),
			    		  TimeUnit.MILLISECONDS.toSeconds(position%3600000%60000));
				
				String durationText = String.format("%02d:%02d",
			    		  TimeUnit.MILLISECONDS.toMinutes(duration%3600000),
			    		  TimeUnit.MILLISECONDS.toSeconds(duration%3600000%60000));
				
				timeView.setText(positionText + " / " + durationText);
			}
		}
	    
	    if (player.isPlaying()) 
	    {
			Runnable tick = new Runnable() {
				public void run() {
					updateProgress();
				}
			};
			
			// Each tick posts a new Runnable; the chain ends at the first tick that finds the
			// player not playing.
			handler.postDelayed(tick,1000);
	    }  
	    else 
	    {
	    	if (player != null)
	    	{
				player.pause();
	    	}
	    	
	        playButton.setTag("Play");
	        playButton.setText("Play");
	        
            waveform.setPlaybackPosition(0);
            waveform.invalidate();
	    }
	}
	catch(Exception e)
	{
		// A null player makes the isPlaying() call above throw, and this branch then clears the
		// time label.
		timeView.setText("");
		
		e.printStackTrace();
	}
}

/**
 * Makes one RecordingItem per directory entry with its name, modification date and formatted size.
 * It skips config.dat and any name containing "raw". It returns null, not an empty list, when the
 * path is not a directory or listFiles() gives null; an empty directory gives an empty list.
 */
private static ArrayList<RecordingItem> listRecords(File fullPath)throws Exception
{
    ArrayList<RecordingItem> items = null;
    if (fullPath.isDirectory()) {
        File[] files = fullPath.listFiles();
        if (files != null) {
        items = new ArrayList<RecordingItem>();

        for (int i=0; i<files.length; i++) {
            if("config.dat".equals(files[i].getName()))
            	continue;
            
            if(files[i].getName().contains("raw"))
            	continue;
                
            RecordingItem item = new RecordingItem();
            item.setName(files[i].getName());
            long d = files[i].lastModified();
            item.setDate(new Date(d));
            // getView shows the formatted file size as "Size:".
            item.setSize(FormatUtils.formatSize(files[i].length()));

            items.add(item);
        }

        }
    }
    return items;
}

@Override
protected void onDestroy() 
{
	// Releases the visualizer and player and ends the 100 ms updateTask chain before the items are
	// cleared.
	stopPlayback();
	if (updateHandler != null)
		updateHandler.removeCallbacks(updateTask);
	
	if (adapter != null)
	{
		// The adapter was built on the records list, so clear() empties that same list.
		adapter.clear();
	}
	
	System.gc();
	
	super.onDestroy();
}

/**
 * Releases the visualizer, which is bound to the player's audio session, before the player, and
 * resets the button to Play.
 */
private void stopPlayback()
{
	try
	{
		if (visualizer != null)
		{
			visualizer.release();
			visualizer = null;
		}
		// The player is released and set to null only after stop() returns.
		if (player != null) 
		{
			player.stop();
			player.release();
			playButton.setTag("Play");
			playButton.setText("Play");
			
			player = null;
		}
	}
	catch (Exception ex)
	{
		
	}
}

public boolean onError(MediaPlayer mp, int what, int extra) {

	
	// Always returns false, so the error is reported as not handled here.
	return false;
}

public void onPrepared(MediaPlayer mp) {
	
	
}

/**
 * Binds RecordingItem rows to R.layout.row and highlights the one row at selectedIndex. Since
 * convertView rows are reused, every call sets the background in either case.
 */
private final class RecordAdapter extends ArrayAdapter<RecordingItem> {
    private ArrayList<RecordingItem> items;
    /**
     * -1 matches no list position, so no row is highlighted until a selection is made.
     */
    private int selectedIndex = -1;

    public RecordAdapter(Context context, ArrayList<RecordingItem> items) {
            super(context, R.layout.row, items);
            try
            {
            	this.items = items; 
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
    }
    
    public final void setSelectedIndex(int selectedIndex)
    {
    	this.selectedIndex = selectedIndex;
    	
    	// Redraws the visible rows so the old highlight goes and the new one appears.
    	notifyDataSetChanged();
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try
        {
            viewCount ++;
            
	        if (v == null) 
	        {
	                LayoutInflater vi = (LayoutInflater) Records.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.row, null);
	        }
	
	        LinearLayout ll = (LinearLayout)v.findViewById(R.id.LLRow);
	        
	        // A reused row must have its background reset, or it would keep the highlight;
	        // 0x00000000 is fully transparent.
	        if (selectedIndex == position)
	        	ll.setBackgroundColor(0xa0ff8000);
	        else
	        	ll.setBackgroundColor(0x00000000);
	
	        RecordingItem o = items.get(position);
	
	        if (o != null) 
	        {
	                ImageView iv = (ImageView) v.findViewById(R.id.icon);
	                iv.setImageResource(R.drawable.recording);
	                
	                TextView tt = (TextView) v.findViewById(R.id.toptext);
	                TextView cd = (TextView) v.findViewById(R.id.centerText);
	                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	
	                if (tt != null)
	                {
	                        tt.setText(o.getName());
	                }
	
	                if (bt != null) 
	                {
	                        // The pattern gives year/month/day followed by 24-hour time.
	                        bt.setText("Date: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(o.getDate()));
	                }
	                
	                if (cd != null) 
	                {
	                        cd.setText("Size: " + o.getSize());
	                }
	                
	        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return v;
    }
}

/**
 * The load dialog of the latest selection; a load compares its own dialog with this field to tell
 * whether it is still current.
 */
ProgressDialog progressDialog;
private long loadStartTime;

/**
 * Waveform data from the last load, written on the loader thread and read in the runnable it posts
 * to the main thread.
 */
WaveformLoader recordData;
File recordFile;
/**
 * Cleared when the load dialog is cancelled; checked by the progress listener and again before the
 * result is shown.
 */
boolean loading;

private Context context;

/**
 * Created in onCreate on the main thread; the loader thread posts its UI work through it.
 */
Handler updateHandler;

// Re-posts itself every 100 ms until the activity is destroyed.
private Runnable updateTask = new Runnable() {
	public void run() {
   	     updateHandler.postDelayed(updateTask, 100);
	}
};

Bundle savedState;

/**
 * Deletes the selected file if it exists, clears the selection and rebuilds the screen so the list
 * matches the directory.
 */
private View.OnClickListener confirmDeleteListener = new View.OnClickListener() {
    public void onClick(View v) {
		File file = new File(RecorderSettings.storageDir + selectedName);
		
		if(file.exists()){
    		file.delete();
    	}
    	
    	dialog.dismiss();
    	selectedName = "";
    	
    	// onCreate is called directly, outside the lifecycle: it rescans storageDir and creates a
    	// new adapter and a new empty waveform view.
    	onCreate(savedState);
    }
};

/**
 * Deletes the directory's files one by one; a failed delete is printed and the loop goes on. Files
 * containing "raw", which listRecords hides, are deleted too.
 */
private View.OnClickListener deleteAllListener = new View.OnClickListener() {
    public void onClick(View v) {
		File directory = new File(RecorderSettings.storageDir);
		File[] files = directory.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			   // Settings files (*.dat) are kept.
			   if(!files[i].getName().endsWith(".dat"))
			   {
    				boolean deleted = files[i].delete();
    	            if (!deleted) {
    	                System.out.println("Failed to delete " + files[i]);
    	            }
			   }
		}

    	dialog.dismiss();
    	selectedName = "";
    	
    	onCreate(savedState);
    }
};

final Handler idleHandler = new Handler();
/**
 * When run, rebuilds the screen the same way as after a delete.
 */
final Runnable reloadTask = new Runnable() {
public void run() 
{
  onCreate(savedState);
}
};

private View.OnClickListener cancelListener = new View.OnClickListener() {
    public void onClick(View v) {
    	dialog.dismiss();
    }
};

/**
 * Stops playback and releases the player before the dialog appears; the dialog shows the selected
 * name in parentheses.
 */
private void confirmDelete()
{
	stopPlayback();
	
	AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(Records.this);
	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	View layout = inflater.inflate(R.layout.confirm_dialog, null);
	confirmBuilder.setView(layout);
	
	dialog = confirmBuilder.create();
	dialog.show();

	TextView txtAlertTxt = (TextView)layout.findViewById(R.id.txtName);
	txtAlertTxt.setText("(" + selectedName + ")");
	
	Button btnYes = (Button)layout.findViewById(R.id.btnYes);
	Button btnNo = (Button)layout.findViewById(R.id.btnNo);
	
	btnYes.setOnClickListener(confirmDeleteListener);
	btnNo.setOnClickListener(cancelListener);
}

/**
 * Replaced by setupWaveform on each onCreate and each selection.
 */
WaveformView waveform;

/**
 * The waveform's maximum position, stored when loaded data is applied.
 */
int	waveformPixels;
float density;

/**
 * Removes any previous WaveformView from waveformContainer and adds a new empty one that fills it,
 * with this activity as seek listener. It runs before each load, so the previous recording's
 * waveform is gone while the next one loads.
 */
private void setupWaveform(Context context)
{
	LinearLayout ll = (LinearLayout)findViewById(R.id.waveformContainer);

	if (waveform != null)
	{
		ll.removeView(waveform);
		waveform = null;
	}
	
	waveform = new WaveformView(context);

	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	waveform.setLayoutParams(params);
	waveform.setListener(this);
	
	ll.addView(waveform);
}

final synchronized void refreshWaveform()
{
	// Passes the view's own maximum position and waveformOffset back to it, then redraws.
	waveform.setParameters(waveform.getMaxPosition(), waveformOffset);
	waveform.invalidate();
}

private int waveformOffset  = 0;

@Override
public void onResume() {
	
	super.onResume();
}

@Override
public void onPause() {
	
	super.onPause();
}

public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	
	
}

public void onScrollStateChanged(AbsListView view, int scrollState) {
	
}

long lastProgressTime;
boolean previewing = false;
/**
 * Highlights the tapped row, replaces the player with one prepared for its file and starts
 * playback through buttonPlayClick. It then loads the waveform on a new thread behind a cancelable
 * progress dialog. If preparing the file throws, the catch below is reached, so neither playback
 * nor the waveform load happens.
 */
public void onListItemClick(ListView l, View v, int position, long id) 
{
	try
	{
		final RecordingItem item = (RecordingItem)l.getAdapter().getItem(position);
		
		selectedPosition = position;
		adapter.setSelectedIndex(selectedPosition);
		
		try
		{
			if (player != null) 
			{
				player.stop();
				player.release();
				playButton.setTag("Play");
				playButton.setText("Play");
				
				player = null;
				
				Thread.sleep(100);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		selectedName = item.getName();
		
		player = new MediaPlayer();
		
		player.setDataSource(RecorderSettings.storageDir + item.getName());
		
		player.prepare();
		
		long playTime = player.getDuration(); 

		String positionText = String.format("%02d:%02d",
	  			  TimeUnit.MILLISECONDS.toMinutes(0),
	  			  TimeUnit.MILLISECONDS.toSeconds(0));
		
		String durationText = String.format("%02d:%02d",
	    		  TimeUnit.MILLISECONDS.toMinutes(playTime%3600000),
	    		  TimeUnit.MILLISECONDS.toSeconds(playTime%3600000%60000));
		
		timeView.setText(positionText + " / " + durationText);
		
		// With a fresh player and the tag at Play, buttonPlayClick starts playback at once.
		buttonPlayClick(null);
		
        final String inName = RecorderSettings.storageDir + item.getName();
        recordFile = new File(inName);
		
		// Set while the waveform loads; the runnable posted with the result clears it.
		previewing = true;
		
		setupWaveform(context);
		   
		loadStartTime = System.currentTimeMillis();
	    lastProgressTime = System.currentTimeMillis();
	    loading = true;
	    
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setTitle("Loading...");
	    progressDialog.setCancelable(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface arg0) {
	            loading = false;
	        }
	    });
	    progressDialog.show();
	    // A later selection replaces progressDialog, which ends this load and drops its result.
	    final ProgressDialog shown = progressDialog;

	    final WaveformLoader.ProgressListener listener = new WaveformLoader.ProgressListener() {
	        public boolean onProgress(double fractionComplete) {
	            long now = System.currentTimeMillis();
	            if (now - lastProgressTime > 100) {
	                // Updates are throttled to one per 100 ms; the dialog's maximum defaults to
	                // 100, so 0.42 complete sets 42.
	                progressDialog.setProgress(
	                        (int)(progressDialog.getMax() * fractionComplete));
	                lastProgressTime = now;
	            }
	            // The returned flag goes back to the loader on every call; cancelling the dialog or
	            // selecting another record turns it false.
	            return loading && shown == progressDialog;
	        }
	    };

        // Loads the waveform in the background and shows it when done.
        new Thread() {
            public void run() {
                try {
                    // Blocks this thread until loading finishes; a null result dismisses the
                    // dialog and ends the thread without a waveform.
                    recordData = WaveformLoader.load(inName, listener);
                    
                    if (recordData == null) {
                        shown.dismiss();
                        String[] components = recordFile.getName().toLowerCase().split("\\.");
                        
                        if (components.length >= 2) {
                            String err = "Unrecognized extension " +
                                components[components.length - 1];
                        }
                        
                        Runnable runnable = new Runnable() {
                            public void run() {
                            	
                            }
                        };

                        updateHandler.post(runnable);
                        return;
                    }
                } 
                catch (final Exception e) {
                    // A loader error dismisses the dialog and posts a toast to the main thread
                    // through updateHandler, since Toast must be shown there.
                    shown.dismiss();
                    e.printStackTrace();
                    
                    Runnable runnable = new Runnable() {
                        public void run() {
                        	Toast.makeText(Records.this, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    };
                    updateHandler.post(runnable);
                    return;
                }
                
                // If the dialog was cancelled or replaced during loading, the loaded data is not shown.
                if (loading && shown == progressDialog) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Runs on the main thread; waveformPixels keeps the width that the
                            // loaded data gives.
                            if (waveform != null)
                            {
                            	try
                            	{
	            					waveform.setWaveformData(recordData);
	            					waveform.setDensity(density);
	            					waveformPixels = waveform.getMaxPosition();
	            					waveform.computeLevels();
	            					refreshWaveform();
	            					
	            					waveform.setVisibility(View.VISIBLE);
                            	}
                            	catch(Exception e)
                            	{
                            		
                            	}
                            }
	            			
                            previewing = false;
                        }
                    };
                    updateHandler.post(runnable);
                }

                // Reached on every path that does not return early, whether or not the result was
                // shown.
                shown.dismiss();
            }
        }.start();
   }
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Target position in milliseconds, set from the drag fraction and applied to the player in
 * onSeekFinished.
 */
private long seekPosition = 0;
/**
 * True from the first onSeeking until onSeekFinished; while it is set, updateProgress does not
 * read the player.
 */
private boolean seeking = false;

TextView playButton;
TextView timeView;

/**
 * Called during a drag with p as a fraction of the duration; only the label and cursor move, and
 * the player is not touched. For p = 0.25 on a 200,000 ms file, seekPosition is 50,000 and the
 * label reads 00:50 / 03:20.
 */
@Override
public final void onSeeking(float p) {

	try
	{
		if (player != null)
		{
			seeking = true;

			seekPosition = (long)(player.getDuration() * p);
			
			long position = seekPosition;
			long duration = player.getDuration();
			
			String positionText = String.format("%02d:%02d",
		    		  TimeUnit.MILLISECONDS.toMinutes(position%3600000),
		    		  TimeUnit.MILLISECONDS.toSeconds(position%3600000%60000));
			
			String durationText = String.format("%02d:%02d",
		    		  TimeUnit.MILLISECONDS.toMinutes(duration%3600000),
		    		  TimeUnit.MILLISECONDS.toSeconds(duration%3600000%60000));
			
			timeView.setText(positionText + " / " + durationText);
			
			waveform.setPlaybackPosition((double)(seekPosition / 1000));
			waveform.invalidate();
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Same computation as onSeeking, but seeking is left as it is; the player still moves only in
 * onSeekFinished.
 */
@Override
public final void onSeekTo(float p) {

	try
	{
		if (player != null)
		{
			seekPosition = (long)(player.getDuration() * p);

			long position = seekPosition;
			long duration = player.getDuration();
			
			String positionText = String.format("%02d:%02d",
		    		  TimeUnit.MILLISECONDS.toMinutes(position%3600000),
		    		  TimeUnit.MILLISECONDS.toSeconds(position%3600000%60000));
			
			String durationText = String.format("%02d:%02d",
		    		  TimeUnit.MILLISECONDS.toMinutes(duration%3600000),
		    		  TimeUnit.MILLISECONDS.toSeconds(duration%3600000%60000));
			
			timeView.setText(positionText + " / " + durationText);
			
			waveform.setPlaybackPosition((double)(seekPosition / 1000));
			waveform.invalidate();
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Applies the stored position to the player and clears seeking even if seekTo throws, for example
 * with no player, so updateProgress reads the player again.
 */
@Override
public final void onSeekFinished() {

	try
	{
		player.seekTo((int)seekPosition);
	}
	catch(Exception e)
	{
	}
	
	seeking = false;
}

private Visualizer visualizer;

/**
 * Feeds the spectrum bars with the FFT of the playing player's audio session.
 */
private void startVisualizer()
{
	try
	{
		if (visualizer != null)
		{
			visualizer.release();
		}
		final VisualizerView bars = (VisualizerView)findViewById(R.id.visualizer);
		// Any earlier visualizer is released above, so only one is bound, to the current player's
		// session.
		visualizer = new Visualizer(player.getAudioSessionId());
		// Capture size is 1024; only FFT data is requested (waveform false, fft true), at half the
		// device's maximum capture rate.
		visualizer.setCaptureSize(1024);
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
			}

			public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
				bars.updateFft(fft);
			}
		}, Visualizer.getMaxCaptureRate() / 2, false, true);
		visualizer.setEnabled(true);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Opens a chooser for ACTION_SEND carrying a subject, message text and a file URI to the selected
 * recording as EXTRA_STREAM.
 */
private void shareRecord()
{
	if (selectedName.length() == 0)
	{
		Toast toast = Toast.makeText(Records.this, "Please select first a record in the list", Toast.LENGTH_SHORT);
		toast.show();
	}
	else
	{
		StringBuffer text = new StringBuffer();
		
    	text.append("Hi ! ").append("I want to share this record with you.\n")
    	.append("Taken with *Smart MP3 Recorder* from Example Studio");
    	
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "A record for you");
		share.putExtra(Intent.EXTRA_TEXT, text.toString());
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(RecorderSettings.storageDir, selectedName)));

		startActivity(Intent.createChooser(share, "Share"));
	}
}

/**
 * Button handler: vibrates for 40 ms, then shares only when a record is selected.
 */
public void shareMeClick(View view)
{
	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); 
	vibrator.vibrate(40); 

	if (selectedName.length() == 0)
	{
		Toast toast = Toast.makeText(Records.this, "Please select first a record in the list", Toast.LENGTH_SHORT);
		toast.show();
	}
	else
	{
		shareRecord();
	}
}

/**
 * Button handler: vibrates for 40 ms, then asks for confirmation before deleting the selected
 * record.
 */
public void trashMeClick(View view)
{
	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); 
	vibrator.vibrate(40); 
	
	if (selectedName.length() == 0)
	{
		Toast toast = Toast.makeText(Records.this, "Please select first a record in the list", Toast.LENGTH_SHORT);
		toast.show();
	}
	else
	{
		confirmDelete(); 
	}
}

/**
 * Vibrates, stops and releases playback, then shows the delete-all confirmation whose yes button
 * runs deleteAllListener.
 */
public void trashAllClick(View view)
{
	{
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); 
		vibrator.vibrate(40); 
		
		stopPlayback();
		
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(Records.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.confirm_dialog, null);
		confirmBuilder.setView(layout);
		
		dialog = confirmBuilder.create();
		dialog.show();

		TextView txtAlertTitle = (TextView)layout.findViewById(R.id.textView1);
		txtAlertTitle.setText(R.string.recordDeleteAll);
		
		Button btnYes = (Button)layout.findViewById(R.id.btnYes);
		Button btnNo = (Button)layout.findViewById(R.id.btnNo);
		
		btnYes.setOnClickListener(deleteAllListener);
		btnNo.setOnClickListener(cancelListener);
	}
}

}
