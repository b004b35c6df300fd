/*
 * Records takes through MainActivity and the bound service in Robolectric, then checks the
 * resulting MP3 by decoding it. TestHost starts the main screen, and its deliverPeriods and
 * amplitude drive what each take receives. The binder is taken straight from the service to read
 * values the screen does not show. Tests that change static RecorderSettings fields put them back
 * in finally, because later tests read the same fields.
 */
package com.dralatro.mp3recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dralatro.mp3recorder.a.RecordingEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;
	private ServiceRecorderStub binder;

	@Before
	public void start() {
		main = TestHost.startMain(folder.getRoot());
		binder = (ServiceRecorderStub) TestHost.service.onBind(null);
	}

	@Test
	public void takeFromMainScreenIsAnMp3OfTheTone() throws Exception {
		main.recordClick(null);
		TestHost.deliverPeriods(10);
		// Half a second of main-looper time lets updateTask run and write the status line.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		String status = ((TextView) main.findViewById(R.id.status)).getText().toString();
		// After ten periods, Level must read 7000 to 8000 and Time 00:01. The Size must be the
		// binder's own byte count, formatted.
		assertTrue(status, status.matches("Level: (7\\d\\d\\d|8000)  Time: 00:01  Size: [\\d.]+ KB"));
		assertTrue(status.endsWith(FormatUtils.formatSize(binder.getRemainingTime())));
		main.stopClick(null);
		// Within 5 Hz of the tone, measured on the take that stopClick left.
		assertEquals(TestHost.TONE_HZ, toneOfTake(), 5);
	}

	@Test
	public void eightBitTakeIsAnMp3OfTheTone() throws Exception {
		// 8-bit input must still come out as the same tone.
		RecorderSettings.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		try {
			TestHost.recordTake(main, 10);
		}
		finally {
			RecorderSettings.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}
		assertEquals(TestHost.TONE_HZ, toneOfTake(), 5);
	}

	/** Decodes the take and gives the frequency of its tone from the zero crossings. */
	private double toneOfTake() throws Exception {
		File take = new File(folder.getRoot(), "record_temp.mp3");
		Bitstream bitstream = new Bitstream(new FileInputStream(take));
		Decoder decoder = new Decoder();
		int frames = 0;
		int crossings = 0;
		int samples = 0;
		short last = 0;
		// closeFrame and the frame count advance in the loop's update part, after each frame is
		// decoded.
		for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame(), frames++) {
			SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			assertEquals(44100, pcm.getSampleFrequency());
			// The first four frames are left out; samples are counted across every later frame.
			for (int i = 0; frames >= 4 && i < pcm.getBufferLength(); i++, samples++) {
				short s = pcm.getBuffer()[i];
				// Each sign change counts once; a sine crosses zero twice a cycle.
				crossings += (last < 0) != (s < 0) ? 1 : 0;
				last = s;
			}
		}
		assertTrue("frames: " + frames, frames > 20);
		// For a 1000 Hz tone over 44100 samples: 2000 crossings / 2 × 44100 / 44100 = 1000 Hz.
		return crossings / 2.0 * 44100 / samples;
	}

	@Test
	public void pauseDropsBuffersAndChangesTheNotification() throws Exception {
		main.recordClick(null);
		TestHost.deliverPeriods(1);
		long size = binder.getRemainingTime();
		// Pausing must change both the button and the foreground notification text.
		main.pauseClick(null);
		assertEquals("Resume", ((Button) main.findViewById(R.id.pauseButton)).getText().toString());
		assertEquals("Pause...", shadowOf(shadowOf(TestHost.service).getLastForegroundNotification()).getContentText());
		// Buffers delivered while paused must add no bytes.
		TestHost.deliverPeriods(2);
		assertEquals(size, binder.getRemainingTime());

		main.pauseClick(null);
		assertFalse(binder.isStopped());
		assertEquals("Recording from microphone...", shadowOf(shadowOf(TestHost.service).getLastForegroundNotification()).getContentText());
		TestHost.deliverPeriods(1);
		// After resuming, one period adds as many bytes as the first, doubling the size.
		assertEquals(2 * size, binder.getRemainingTime());
	}

	@Test
	public void skipSilenceDropsQuietBuffersAndKeepsLoudOnes() throws Exception {
		CheckBox box = (CheckBox) main.findViewById(R.id.skipSilence);
		box.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("skipSilence", false));
		main.recordClick(null);
		// 100 is under silenceStep 1000, so with skipping on nothing is written and isCapturing()
		// reports true.
		TestHost.amplitude = 100;
		TestHost.deliverPeriods(2);
		assertEquals(0, binder.getRemainingTime());
		assertTrue(binder.isCapturing());

		// 8000 is above the step: bytes are written and isCapturing() turns false.
		TestHost.amplitude = 8000;
		TestHost.deliverPeriods(1);
		long size = binder.getRemainingTime();
		assertTrue(size > 0);
		assertFalse(binder.isCapturing());

		// Unchecked during the take: quiet buffers are kept again (the peak is read first, as the
		// live view does).
		box.performClick();
		binder.getState();
		TestHost.amplitude = 100;
		TestHost.deliverPeriods(1);
		assertEquals(2 * size, binder.getRemainingTime());
	}

	@Test
	public void microphoneThatFailsShowsAToastAndLeavesNoTake() throws Exception {
		// With this rate, recordClick must toast and leave no take running.
		RecorderSettings.sampleRate = 1;
		try {
			main.recordClick(null);
		}
		finally {
			RecorderSettings.sampleRate = 44100;
		}
		assertEquals("The microphone could not be opened", ShadowToast.getTextOfLatestToast());
		assertFalse(binder.isSilent());
	}

	@Test
	public void engineStateRules() {
		String path = new File(folder.getRoot(), "record_temp.mp3").getPath();
		RecordingEngine twice = new RecordingEngine(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		twice.setOutputPath(path);
		twice.prepare2();
		assertEquals(RecordingEngine.State.READY, twice.getState());
		// A second prepare2 on the same engine moves it to ERROR.
		twice.prepare2();
		assertEquals(RecordingEngine.State.ERROR, twice.getState());

		RecordingEngine ready = new RecordingEngine(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		ready.setOutputPath(path);
		ready.prepare2();
		// prepare2 creates the output file and release deletes it.
		assertTrue(new File(path).exists());
		ready.release();
		assertFalse(new File(path).exists());
	}
}
