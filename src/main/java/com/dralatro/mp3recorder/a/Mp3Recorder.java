/*
 * Wraps one RecordingEngine per recording and exposes its pause, silence-skipping and progress
 * counters to callers. start() builds a fresh engine from RecorderSettings and the saved
 * "skipSilence" preference. Every getter returns a neutral value (false or 0) while no engine
 * exists. stop() ends and frees the engine, and any exception from a missing engine is swallowed.
 */
package com.dralatro.mp3recorder.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.dralatro.mp3recorder.RecorderSettings;

import java.io.IOException;

public final class Mp3Recorder {
		private RecordingEngine engine;
		/**
		 * Set only from the engine's state right after it is constructed in start(); later
		 * failures in prepare2() or start2() leave it false.
		 */
		public boolean error;
		final String outputPath;
		private Context context;
		final MediaRecorder mediaRecorder = new MediaRecorder();
		public Mp3Recorder(String output,Context ctx) {
			error = false;
			outputPath = output;
			context=ctx;
		}
		public final boolean isSilenced() {
			return engine != null ? engine.silenced : false;
		}
		public final void togglePause() {
			if (engine != null) {
				engine.paused =! engine.paused;
			}
		} 
		public final boolean isPaused() {
			return engine != null ? engine.paused : false;
		}  
		public final int getEncodedFrames() {
			return engine != null ? engine.getEncodedFrames() : 0;
		}
		public final int getBytesWritten() {
			return engine != null ? engine.getBytesWritten() : 0;
		}
		public final void setSkipSilence(Boolean value) {
			if (engine != null) {
				engine.setSkipSilence(value);
			}
		} 
	
		public final void start() throws IOException {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean skipSilence = prefs.getBoolean("skipSilence",false);			
			engine = new RecordingEngine(RecorderSettings.sampleRate, RecorderSettings.channelConfig, RecorderSettings.audioFormat);
			
			if (engine.getState() == RecordingEngine.State.ERROR) {
				error = true;
			}
			else {
				error = false;
				engine.setSkipSilence(skipSilence);
				engine.setOutputPath(outputPath);
				engine.prepare2();
				engine.start2();
			}
		}
		
		public final int getAmplitude() throws IOException {
			// If start() never ran, engine is null; the resulting exception is caught, so the
			// method returns 0.
			int result = 0;
			try
			{				
				result = engine.getPeak();

			}
			catch (Exception ex) {
				
			}
			
			return result;
		}
		
		public final void stop() throws IOException {
			mediaRecorder.release();
			try
			{				
				// Stop must precede release. Errors are ignored, so calling this before start()
				// has no effect on the engine.
				engine.stop2();
				engine.release();

			}
			catch (Exception ex) {
				
			}
			
		}
	}
