/*
 * Bound service that owns the current Mp3Recorder and exposes it to clients through
 * RecorderBinder. The binder's stop() puts the service in the foreground and starts a recording to
 * record_temp.mp3 in RecorderSettings.storageDir. flush() stops that recording and leaves the
 * foreground, while release() only drops the reference. The binder's query methods map onto
 * recorder state: isStopped() to pause, isCapturing() to silence, getElapsedTime() to encoded
 * frames, getRemainingTime() to bytes written and getState() to peak amplitude.
 */
package com.dralatro.mp3recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dralatro.mp3recorder.a.Mp3Recorder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class servicerecorder extends Service {

	 Notification notification;
	 private Mp3Recorder recorder;
	 private final IBinder binder = new RecorderBinder(this);
	 /**
	  * Set by setPaused() and read by isRecording(); it never reaches the recorder, whose pause is
	  * flipped only through togglePause().
	  */
	 private boolean paused=false;
	 
	 
	 @Override
	 public IBinder onBind(Intent intent) {
	  Log.v("TAG", "onBind-> servicerecorder");
	  return binder;
	  
	 }
	 
	 /**
	  * Puts the service in the foreground with a notification showing the given text.
	  */
	 private void showNotification(String msg) {
		  try{
		   notification = new Notification(R.drawable.recording, "Smart MP3 Recorder", System.currentTimeMillis());
		   PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		   notification.setLatestEventInfo(servicerecorder.this, "Smart MP3 Recorder", msg, contentIntent);
		   // The same notification id is used at every call site, so each call replaces the one
		   // notification instead of adding another.
		   startForeground(659268621, notification);
		  }
		  catch(Exception ex){
		   ex.printStackTrace();
		  }
		 }
	 
	 
	 /**
	  * This is the implementation of the AIDL interface for the remote service.
	  */
	 static final class RecorderBinder extends ServiceRecorderStub {
	  /**
	   * A weak reference means the binder, which clients may hold, does not by itself keep the
	   * service object alive.
	   */
	  WeakReference<servicerecorder> serviceRef;

	  RecorderBinder(servicerecorder service) {
	   serviceRef = new WeakReference<servicerecorder>(service);
	  }

	  @Override
	  public void start() throws RemoteException {
	  }

	  @Override
	  public void stop() throws RemoteException {
		  servicerecorder service = serviceRef.get();
		  try {
			  long when = System.currentTimeMillis();
			  service.notification = new Notification(R.drawable.recording, "Smart MP3 Recorder",when);
			  PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), 0);
			  service.notification.setLatestEventInfo(service, "Smart MP3 Recorder", "Recording from microphone...", contentIntent);
			  service.startForeground(659268621, service.notification);
			  File folder = new File(RecorderSettings.storageDir);
			  if (!folder.exists()) {	        	
				  folder.mkdirs();
			  }			  
			  String tempPath = folder.getAbsolutePath() + "/record_temp.mp3";
							 		
			  // Each call creates a fresh recorder on the same temp path and starts it right away.
			  service.recorder = new Mp3Recorder(tempPath, service);		
			  service.recorder.start();
		  
		  } 
		  catch(Exception ex){
			  ex.printStackTrace();
		  }
	  }

	  @Override
	  public boolean isRecording() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   
	   return service.paused;
	  }

	  @Override
	  public boolean isEncoding() throws RemoteException {
          servicerecorder service = serviceRef.get();
          
	   // Returns true when no recorder exists or when its engine failed during construction.
	   return  service.recorder!= null ? service.recorder.error : true;
	  }

	  @Override
	  public void setPaused(boolean pause) throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   
	   service.paused=pause;
	   
	  }
	  
	  @Override
	  public boolean isStopped() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	    return service.recorder != null ? service.recorder.isPaused() : false;
	  }
	  @Override
	  public void reset() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   // Flips the recorder's pause and updates the notification text to match.
	   service.togglePause();
	  }

	  @Override
	  public boolean isSilent() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   // True whenever a recorder object exists, whether or not it is running.
	   return service.recorder != null;
	  }
	  
	  @Override
	  public void setMuted(boolean skip) throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   if (service.recorder != null) {
	    service.recorder.setSkipSilence(skip);
	   }
	  }	  

	  @Override
	  public long getElapsedTime() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   return service.recorder != null ? service.recorder.getEncodedFrames() : 0;
	  }
	  
	  @Override
	  public boolean isCapturing() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   return service.recorder != null ?  service.recorder.isSilenced() : false;
	  }

	  @Override
	  public int getState() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   return service.readAmplitude();
	  }

	  @Override
	  public void flush() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   try {
	    if (service.recorder != null) {
	     // Stops and releases the engine, then removes the foreground notification; the recorder
	     // object stays assigned until release() is called.
	     service.recorder.stop();
	    }
	    service.stopForeground(true);
	   }
	   catch (IOException ex) {
	    ex.printStackTrace();
	   }
	   
	  }

	  @Override
	  public void release() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	   // Does not stop the engine; flush() is the call that stops it.
	   service.recorder=null;

	  }

	  @Override
	  public void finish() throws RemoteException {
	  }

	  @Override
	  public long getRemainingTime() throws RemoteException {
	   servicerecorder service = serviceRef.get();
	  
	   return service.recorder != null ?  service.recorder.getBytesWritten() : 0;
	  }

	 }

	 /**
	  * Does nothing when no recorder exists; otherwise the notification shows "Pause..." or
	  * "Recording from microphone..." to match the state after the flip.
	  */
	 public final void togglePause(){
		 if (recorder != null) {
			 recorder.togglePause();
			 if(recorder.isPaused()){
				 showNotification("Pause...");
			 }
			 else{
				 showNotification("Recording from microphone...");
			 }
		 }
	 }
	 
	 private int readAmplitude() {
		 // Stays 0 when there is no recorder or when reading the amplitude throws.
		 int level = 0;
		 try{
			 if (recorder != null) {
				 level =recorder.getAmplitude();
			 }  

		 }
		 catch (IOException ex) {
			 ex.printStackTrace();
		 }   
		 return level;
	 }

}
