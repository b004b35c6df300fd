/*
 * Captures microphone PCM with AudioRecord and feeds it to the native MP3 encoder one period at a
 * time. The constructor sizes the buffers, configures the encoder on a fixed temp file and enters
 * INITIALIZING. Callers must then call setOutputPath(), prepare2() (which allocates the read
 * buffer and enters READY) and start2() (which enters RECORDING), and finally stop2() and
 * release(). During recording, AudioRecord calls the position listener once per period; the
 * listener reads the chunk, updates the running peak and encodes the chunk unless paused or, with
 * skipSilence set, below RecorderSettings.silenceStep. The listener and getPeak() share peak, and
 * getPeak() resets it on each read.
 */
package com.dralatro.mp3recorder.a;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dralatro.mp3recorder.RecorderSettings;
import com.dralatro.mp3recorder.mp3encoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordingEngine {
	private AudioRecord audioRecord = null;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Highest positive sample seen since the last getPeak() call, kept in the signed 16-bit range
	 * for both sample widths.
	 */
	private int peak = 0;
	private String outputPath = null;
	private State state;
	private boolean useAudioRecord;
	private boolean skipSilence = false;
	private int encodedFrames;
	private int bytesWritten;
	
	private int sampleRate;
	private short channelCount;
	private short bitsPerSample;
	/**
	 * Frames per notification period; buffer holds exactly one period, so each listener read takes
	 * one period.
	 */
	private int periodFrames;
	/**
	 * The size handed to both AudioRecord and the encoder: two periods, or the platform minimum if
	 * that is larger.
	 */
	private int bufferBytes;
	
	private int encoding;
	private int encoderMode;
	public short[] levels;
	public byte[] buffer;
	int frameCount = 256;
	int levelCount = 512;
	
	public boolean paused = false;
	/**
	 * True when the last chunk was not encoded because the peak stayed at or below silenceStep.
	 */
	public boolean silenced = false;
	
	public State getState() {
		return state;
	}
	
	public int getEncodedFrames() {
		return encodedFrames;
	}
	
	public int getBytesWritten() {
		return bytesWritten;
	}
	
	public void setSkipSilence(Boolean value) {
		this.skipSilence = value;
	}
	
	public enum State {
		INITIALIZING,
		READY,
		RECORDING,
		ERROR,
		STOPPED
	}
	
	// Private listener class
	private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
			short framePeak;
			// The chunk is read on every notification, paused or not; while paused it is discarded
			// without touching peak or the counters.
			audioRecord.read(buffer, 0, buffer.length);
			if (!paused) {
		        
		        try{
		        	if (bitsPerSample == 16) {
		        		for (int i = 0; i < buffer.length  / 2; i++) {
		        			// Rebuilds a little-endian sample from the signed high byte shifted
		        			// up, ORed with the unsigned low byte. For example, the bytes 0x34 and
		        			// 0x12 give 0x1234, which is 4660. Only positive values can raise
		        			// peak.
		        			framePeak = (short) (buffer[(i * 2) + 1] << 8 | (buffer[(i * 2)] & 0xff));
		        			if (framePeak > peak) {
		        				peak = framePeak;
		        			}
		        		}
		        	}
		        	else {
		        		// 8-bit samples are unsigned with silence at 128; they are scaled to the
		        		// 16-bit range so that peak and silenceStep keep one scale.
		        		for (int i = 0; i < buffer.length; i++) {
		        			framePeak = (short) (((buffer[i] & 0xff) - 128) << 8);
		        			if (framePeak > peak) {
		        				peak = framePeak;
		        			}
		        		}
		        	}
		        	if(skipSilence){       		
		        		// peak accumulates since the last getPeak() call, not just over this
		        		// chunk, so one loud chunk keeps later chunks encoding until the caller
		        		// reads the peak.
		        		if (peak > RecorderSettings.silenceStep) {
		        			short[] shorts = toSamples();
		        			encodedFrames += mp3encoder.encodeBufferInterleaved(shorts,shorts.length);
		        			// Counts the raw PCM bytes taken in, not the MP3 bytes produced.
		        			bytesWritten += buffer.length;
		        			silenced = false;
		        		}
		        		else {
		        			silenced = true;
		        		}
		        	}
		        	else{
		        		silenced = false;
	        			short[] shorts = toSamples();
						encodedFrames += mp3encoder.encodeBufferInterleaved(shorts,shorts.length);
						bytesWritten += buffer.length;
		        	}
		        	
	            }
	            catch (Exception ex) {
	                Log.e(RecordingEngine.class.getName(), "Error occured in updateListener, recording is aborted");
	                // Any failure ends capture: stop2() halts the AudioRecord and moves the state
	                // to STOPPED.
	                stop2();
	            }	        	
	        	
	        	
	        }
		}
				
		@Override
		public void onMarkerReached(AudioRecord recorder) {
			// NOT USED
		}		
	};
	
	/**
	 * The buffer as 16-bit samples: little-endian pairs of bytes, or 8-bit unsigned bytes moved to
	 * the signed 16-bit range.
	 */
	private short[] toSamples() {
		// For 16-bit audio, a 10584-byte buffer gives 5292 shorts; for 8-bit audio there is one
		// sample per byte. In the 8-bit branch, byte 200 becomes (200 - 128) << 8 = 18432, and
		// byte 0 becomes -32768.
		int count =buffer.length * 8 / bitsPerSample;
		short[] shorts = new short[count];
		if (bitsPerSample == 16) {
			ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
		}
		else {
			for (int i = 0; i < count; i++) {
				shorts[i] = (short) (((buffer[i] & 0xff) - 128) << 8);
			}
		}
		return shorts;
	}
	
	/**
	 * Returns the largest amplitude sampled since the last call to this method.
	 * @return returns the largest amplitude since the last call, or 0 when not in recording state. 
	 * 
	 */
	public int getPeak() {
		int result = 0;
		// Only the RECORDING state yields a value; in READY, STOPPED or ERROR this returns 0 and
		// leaves peak untouched.
		if (state == State.RECORDING) {
			if (useAudioRecord) {
				result = peak;				
				peak = 0;
			}
			else {
				try {
					result = mediaRecorder.getMaxAmplitude();
				}
				catch (IllegalStateException ex) {
					// Return 0
				}
			}
		}
		return result;
	}
	
	/**
	 * Allocates the read buffer and moves the recorder to the READY state.
	 */
	public void prepare2() {
		try {
			if (state == State.INITIALIZING) {
				if (useAudioRecord) {
					// The non-short-circuit & runs both checks; a missing output path fails here
					// even when the AudioRecord is working.
					if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) & (outputPath != null)) {
						// One period of bytes: at 44100 Hz, 16-bit mono, this is 5292 × 2 × 1 =
						// 10584.
						buffer = new byte[(periodFrames * bitsPerSample / 8) * channelCount];
						state = State.READY;
					}
					else {
						Log.e(RecordingEngine.class.getName(), "prepare() method called on uninitialized recorder");
						state = State.ERROR;
					}
				}
				else {
					mediaRecorder.prepare();
					state = State.READY;
				}
			}
			else {
				Log.e(RecordingEngine.class.getName(), "prepare() method called on illegal state");
				// In any state other than INITIALIZING, the native recorder is released before the
				// state is marked ERROR.
				release();
				state = State.ERROR;
			}
		}
		catch(Exception e) {
			if (e.getMessage() != null) {
				Log.e(RecordingEngine.class.getName(), e.getMessage());
			}
			else {
				Log.e(RecordingEngine.class.getName(), "Unknown error occured in prepare()");
			}
			state = State.ERROR;
		}
		
	}
	
	/**
	 * 
	 * 
	 *  Releases the resources associated with this class, and removes the unnecessary files, when necessary
	 *  
	 */
	
	public void release() {
		if (state == State.RECORDING) {
			stop2();
		}
		else {
			// A READY recorder never captured anything, so its output file is deleted; after
			// stop2() the state is STOPPED and the file is kept.
			if ((state == State.READY) & (useAudioRecord)){
				(new File(outputPath)).delete();
			}			
		}
		
				
		if (useAudioRecord) {
			if (audioRecord != null) {
				audioRecord.release();
			}
		}
		else {
			if (mediaRecorder != null) {
				mediaRecorder.release();
			}
		}			
	}
	
	public void start2() {
		if (state == State.READY) {
			int i;
	           
	           levels = new short[levelCount];
	           // A new array is already all zeros, and copying levels[0] keeps every entry at 0.
	           for (i=0; i<levelCount; i++) {
	               levels[i] = levels[0];
	           } 
	           
			if (useAudioRecord) {
				// The counters restart with each recording, so the getters report only the current
				// run.
				encodedFrames=0;
				bytesWritten=0;
		        audioRecord.startRecording();                
			 // The listener's next read overwrites this first chunk before anything uses it, so
			 // the chunk is never encoded or measured.
			 audioRecord.read(buffer, 0, buffer.length);
			}
			else {
				mediaRecorder.start();
			}
			state = State.RECORDING;
		}
		else {
			Log.e(RecordingEngine.class.getName(), "start() called on illegal state");
			state = State.ERROR;
		}
	}
	
	public void stop2() {
		// Stopping from any other state, including a second call, is logged and sets the state to
		// ERROR.
		if (state == State.RECORDING) {
			if (useAudioRecord) {
				audioRecord.stop();
			}
			else {
				mediaRecorder.stop();
			}
			state = State.STOPPED;
			
		}
		else {
			Log.e(RecordingEngine.class.getName(), "stop() called on illegal state");
			state = State.ERROR;
		}
	}

	public RecordingEngine(int sampleRate, int channelConfig, int audioFormat) {
		try {
			useAudioRecord = true;
			
			if (useAudioRecord) {
				if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
					bitsPerSample = 16;
				}
				else {
					bitsPerSample = 8;
				}
				
				if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
					channelCount = 1;
				}
				else {
					channelCount = 2;
				}
				
				encoderMode = 1;
				this.sampleRate = sampleRate;
				encoding = audioFormat;
				// One period is 120 ms. At 44100 Hz that is 5292 frames, and bufferBytes = 2 × 16
				// × 5292 × 1 / 8 = 21168 for 16-bit mono.
				periodFrames = sampleRate * 120 / 1000;
				bufferBytes = (2 * bitsPerSample * periodFrames * channelCount / 8);
				if (bufferBytes < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
					bufferBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					// When the platform minimum wins, the period is recomputed as half of the
					// enlarged buffer, which keeps two periods per buffer.
					periodFrames = bufferBytes / (2 * bitsPerSample * channelCount / 8);
					Log.w(RecordingEngine.class.getName(), "Increasing buffer size to " + Integer.toString(bufferBytes));
				}
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferBytes);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new Exception("AudioRecord initialization failed");
				}
				audioRecord.setRecordPositionUpdateListener(positionListener);
				audioRecord.setPositionNotificationPeriod(periodFrames);
				
				// The encoder writes to record_temp.mp3 in RecorderSettings.storageDir no matter
				// what outputPath holds; outputPath is used only for the file deletion in
				// release().
				File folder = new File(RecorderSettings.storageDir);				
				if (!folder.exists()){		        	
					folder.mkdirs();
				}
	    		
				String tempPath = folder.getAbsolutePath() + "/record_temp.mp3";
				mp3encoder.lameInitMem(tempPath);
		    	
				// qualityIndex selects the values passed: 160 for 0–3, 128 for 4–5, 96 for 6, 80
				// for 7, 64 for 8. Other values skip lameSetConfig.
				switch (RecorderSettings.qualityIndex) {
			    case 0: 	
			    	mp3encoder.lameSetConfig(160,0,RecorderSettings.sampleRate,160,160,channelCount);	        
			    	
			    	break;
			    case 1:  	
			    	mp3encoder.lameSetConfig(160,0,RecorderSettings.sampleRate,160,160,channelCount);	        
			    	break;
			    case 2:  	
			    	mp3encoder.lameSetConfig(160,0,RecorderSettings.sampleRate,160,160,channelCount);	        
			    	
			    	break;
			    case 3:  	
			    	mp3encoder.lameSetConfig(160,0,RecorderSettings.sampleRate,160,160,channelCount);	        
			    	
			    	break;
			    case 4:
			    	mp3encoder.lameSetConfig(128,0,RecorderSettings.sampleRate,128,128,channelCount);	        
			    	
			    	break;
			    case 5:
			    	mp3encoder.lameSetConfig(128,0,RecorderSettings.sampleRate,128,128,channelCount);	        
			   
			    	break;
			    case 6: 	
			    	mp3encoder.lameSetConfig(96,0,RecorderSettings.sampleRate,96,96,channelCount);	    	
			    	
			    	break;
			    case 7: 
			    	mp3encoder.lameSetConfig(80,0,RecorderSettings.sampleRate,80,80,channelCount);	    	
			    	
			    	break;	  
			    case 8: 
			    	mp3encoder.lameSetConfig(64,0,RecorderSettings.sampleRate,64,64,channelCount);	    	
			    			
			    	break;	
			    default:
			    
			    }	
				
	    		mp3encoder.lameSetSizeBuffer(bufferBytes);
	    				
			}
			else {
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			peak = 0;
			// outputPath is cleared here, so setOutputPath() must follow construction before
			// prepare2() can succeed.
			outputPath = null;
			state = State.INITIALIZING;
		}
		catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(RecordingEngine.class.getName(), e.getMessage());
			}
			else {
				Log.e(RecordingEngine.class.getName(), "Unknown error occured while initializing recording");
			}
			state = State.ERROR;
		}
	}
	
	public void setOutputPath(String argPath) {
		try {
			// Calls made in any other state are ignored without logging.
			if (state == State.INITIALIZING) {
				outputPath = argPath;
				if (!useAudioRecord) {
					mediaRecorder.setOutputFile(outputPath);
				}
			}
		}
		catch(Exception e) {
			if (e.getMessage() != null) {
				Log.e(RecordingEngine.class.getName(), e.getMessage());
			}
			else {
				Log.e(RecordingEngine.class.getName(), "Unknown error occured while setting output path");
			}
			state = State.ERROR;
		}
	}

}
