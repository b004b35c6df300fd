/*
 * Gives MainActivity and the tests typed calls on the service's binder. Each throws clause makes
 * callers declare or catch RemoteException.
 */
package com.dralatro.mp3recorder;

import android.os.Binder;
import android.os.RemoteException;

/**
 * The interface of servicerecorder's binder. The service is local, so clients cast the IBinder
 * they receive to this class. What each method does is told in servicerecorder.RecorderBinder.
 */
public abstract class ServiceRecorderStub extends Binder {
	public abstract void start() throws RemoteException;
	public abstract void stop() throws RemoteException;
	public abstract boolean isRecording() throws RemoteException;
	public abstract boolean isEncoding() throws RemoteException;
	public abstract void setPaused(boolean pause) throws RemoteException;
	public abstract boolean isStopped() throws RemoteException;
	public abstract void reset() throws RemoteException;
	/**
	 * MainActivity reads true as a take running, both to refuse a second record and to keep
	 * polling.
	 */
	public abstract boolean isSilent() throws RemoteException;
	public abstract void setMuted(boolean skip) throws RemoteException;
	/**
	 * Divided by RecorderSettings.sampleRate for the seconds shown.
	 */
	public abstract long getElapsedTime() throws RemoteException;
	public abstract boolean isCapturing() throws RemoteException;
	/**
	 * Shown as Level in the status line.
	 */
	public abstract int getState() throws RemoteException;
	public abstract void flush() throws RemoteException;
	public abstract void release() throws RemoteException;
	public abstract void finish() throws RemoteException;
	/**
	 * Formatted as the take's Size in the status line.
	 */
	public abstract long getRemainingTime() throws RemoteException;
}
