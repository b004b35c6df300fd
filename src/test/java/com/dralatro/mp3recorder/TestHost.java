/*
 * Stands in for the microphone and the service binding so MainActivity runs under Robolectric.
 * startMain sets the settings, installs a synthetic audio source and hands the real service's
 * binder to MainActivity's bind intent. recordTake presses record, fakes periodic callbacks
 * through deliverPeriods and presses stop. Each step ends with idle, because work posted to the
 * paused main looper only runs when it is drained.
 */
package com.dralatro.mp3recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the device's part for the tests: the microphone gives a 440 Hz tone of the set
 * amplitude, and the service is bound the way LaunchApp binds it.
 */
public final class TestHost {
	public static final int TONE_HZ = 440;
	public static short amplitude = 8000;
	public static servicerecorder service;
	/**
	 * Sample index for the sine phase; it keeps counting across reads so consecutive buffers join
	 * into one continuous tone.
	 */
	private static long sample;

	/** Points storageDir at the folder, starts the service and MainActivity. */
	public static MainActivity startMain(File folder) {
		RecorderSettings.storageDir = folder.getAbsolutePath() + "/";
		RecorderSettings.isPausedFlag = false;
		// Reset here because amplitude is static and an earlier test may have changed it.
		amplitude = 8000;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				ByteBuffer out = ByteBuffer.wrap(audioData, offset, size).order(ByteOrder.LITTLE_ENDIAN);
				boolean eightBit = RecorderSettings.audioFormat == AudioFormat.ENCODING_PCM_8BIT;
				// Only whole samples are written, one byte each in 8-bit mode and two otherwise,
				// yet the full requested size is returned.
				while (out.remaining() >= (eightBit ? 1 : 2)) {
					short value = (short) (amplitude * Math.sin(2 * Math.PI * TONE_HZ * sample++ / RecorderSettings.sampleRate));
					// With amplitude 8000, value / 256 stays within -31..31, so the byte lies
					// between 97 and 159.
					if (eightBit) {
						// Unsigned 8-bit samples, silence at 128.
						out.put((byte) (128 + value / 256));
					}
					else {
						out.putShort(value);
					}
				}
				return size;
			}
		});
		Application application = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(servicerecorder.class).create().get();
		// A bindService call with this intent gets the already created service's binder instead of
		// starting another service.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, servicerecorder.class),
				new ComponentName(application, servicerecorder.class), service.onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Lets the microphone's AudioRecord report the given number of periods. */
	public static void deliverPeriods(int count) {
		Object recorder = ReflectionHelpers.getField(service, "recorder");
		// Reached by reflection through the service's recorder and its engine, so renaming those
		// fields breaks every test.
		AudioRecord audioRecord = ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "engine"), "audioRecord");
		for (int i = 0; i < count; i++) {
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(audioRecord)), ClassParameter.from(int.class, 3),
					ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			// Each posted event is handled on the main looper, so idling after each one lets the
			// app react to every period in turn.
			idle();
		}
	}

	/** Records a take of the given number of periods from the main screen and stops it. */
	public static void recordTake(MainActivity main, int periods) throws Exception {
		main.recordClick(null);
		deliverPeriods(periods);
		main.stopClick(null);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
