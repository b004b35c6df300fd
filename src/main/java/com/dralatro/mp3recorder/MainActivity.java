/*
 * Runs one take at a time from the main screen through the service's binder. The connection fills
 * recorder asynchronously, so every handler checks it first, and takeRuns is the shared
 * running-take test for pause and stop. recordClick posts updateTask, which polls the binder every
 * 500 ms until no take runs. stopClick cancels the polling and opens SaveDialog on the temporary
 * file.
 */
package com.dralatro.mp3recorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dralatro.mp3recorder.dialogs.SaveDialog;

/**
 * The main screen: binds servicerecorder and records, pauses and stops takes through its binder,
 * whose method names do not say what they do (see servicerecorder.RecorderBinder).
 */
public class MainActivity extends Activity {

	/**
	 * Null before the connection callback and after a disconnect.
	 */
	private ServiceRecorderStub recorder;
	private final Handler handler = new Handler();
	private TextView statusView;
	private Button pauseButton;
	private CheckBox skipSilenceBox;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			recorder = (ServiceRecorderStub) service;
		}

		public void onServiceDisconnected(ComponentName name) {
			recorder = null;
		}
	};

	/**
	 * Shows the peak, the elapsed time, the size and whether silence is being skipped, and
	 * re-posts itself every 500 ms while a take runs.
	 */
	private final Runnable updateTask = new Runnable() {
		public void run() {
			try {
				// Not re-posted once isSilent() turns false, so the loop ends with the take.
				if (recorder != null && recorder.isSilent()) {
					// At 44100 Hz an elapsed count of 2,646,000 shows as 01:00.
					long seconds = recorder.getElapsedTime() / RecorderSettings.sampleRate;
					statusView.setText(String.format("Level: %d  Time: %02d:%02d  Size: %s%s", recorder.getState(),
							seconds / 60, seconds % 60, FormatUtils.formatSize(recorder.getRemainingTime()),
							recorder.isCapturing() ? "  Skipping silence" : ""));
					handler.postDelayed(this, 500);
				}
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		statusView = (TextView) findViewById(R.id.status);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		skipSilenceBox = (CheckBox) findViewById(R.id.skipSilence);
		// The key is shared with skipSilenceClick, which writes it.
		skipSilenceBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skipSilence", false));
		// Binding finishes later in onServiceConnected; clicks made before that find recorder
		// null.
		bindService(new Intent(this, servicerecorder.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Cancelled before unbinding so no queued update touches the binder afterwards.
		handler.removeCallbacks(updateTask);
		unbindService(connection);
		super.onDestroy();
	}

	private boolean takeRuns() throws RemoteException {
		if (recorder != null && recorder.isSilent()) {
			return true;
		}
		Toast.makeText(this, "No record is running", Toast.LENGTH_SHORT).show();
		return false;
	}

	public void recordClick(View view) throws RemoteException {
		if (recorder == null) {
			return;
		}
		if (recorder.isSilent()) {
			Toast.makeText(this, "A record is already running", Toast.LENGTH_SHORT).show();
			return;
		}
		// stop() starts a take.
		recorder.stop();
		// isEncoding() true just after stop() is taken as the microphone failing. The take is torn
		// down as stopClick does, and no updates are posted.
		if (recorder.isEncoding()) {
			recorder.flush();
			recorder.release();
			Toast.makeText(this, "The microphone could not be opened", Toast.LENGTH_SHORT).show();
			return;
		}
		handler.post(updateTask);
	}

	public void pauseClick(View view) throws RemoteException {
		if (takeRuns()) {
			// reset() toggles pause.
			recorder.reset();
			// isStopped() true shows Resume, false shows Pause.
			pauseButton.setText(recorder.isStopped() ? R.string.resume : R.string.pause);
		}
	}

	public void skipSilenceClick(View view) throws RemoteException {
		boolean skip = skipSilenceBox.isChecked();
		// commit() writes before returning, so the next onCreate restores the box.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("skipSilence", skip).commit();
		if (recorder != null) {
			recorder.setMuted(skip);
		}
	}

	public void stopClick(View view) throws RemoteException {
		if (takeRuns()) {
			// flush() stops the take, release() drops the recorder.
			recorder.flush();
			recorder.release();
			// Polling is cancelled and the controls reset before the save dialog opens on the
			// temporary take.
			handler.removeCallbacks(updateTask);
			pauseButton.setText(R.string.pause);
			statusView.setText(R.string.ready);
			new SaveDialog(this, RecorderSettings.storageDir + "record_temp.mp3", ".mp3", getContentResolver()).show();
		}
	}

	public void recordsClick(View view) {
		startActivity(new Intent(this, Records.class));
	}
}
