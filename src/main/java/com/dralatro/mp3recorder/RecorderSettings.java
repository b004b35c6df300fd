/*
 * Static, mutable fields that the other classes read directly each time. Nothing copies them, so a
 * change, such as the tests make to sampleRate and audioFormat, reaches every later reader in the
 * process.
 */
package com.dralatro.mp3recorder;

import android.media.AudioFormat;
import android.os.Environment;

/**
 * Settings shared by the recorder, the save dialog and the list of records.
 */
public final class RecorderSettings {
	/** Folder of the records; it ends with "/" because paths are joined to it by concatenation. */
	public static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3Recorder/";
	/**
	 * MainActivity divides the binder's elapsed count by this to show seconds.
	 */
	public static int sampleRate = 44100;
	public static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/** A buffer whose peak is not above this counts as silence. */
	public static int silenceStep = 1000;
	/** Quality index 0 to 8, which RecordingEngine maps to a bitrate. */
	public static int qualityIndex = 0;
	/** Whether a saved record is added to the media library. */
	public static boolean isPausedFlag = false;
	public static boolean isRecordingActive = false;
	/** Hides the ad area of the list; nothing sets it. */
	public static boolean isLimitReached = false;
}
