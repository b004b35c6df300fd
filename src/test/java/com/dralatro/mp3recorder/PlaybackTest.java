/*
 * Checks playback on the Records screen with a real take. Each test records one through the main
 * screen, saves it and builds Records from the intent MainActivity started. ShadowMediaPlayer is
 * told the take lasts 65000 ms, hence the 01:05 in the time text. Private fields of Records and
 * its spectrum view are read by reflection.
 */
package com.dralatro.mp3recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.media.audiofx.Visualizer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dralatro.mp3recorder.audio.WaveformLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File take;
	private Records records;
	private ActivityController<Records> controller;

	/** Records a take from the main screen, keeps it and opens Records. */
	@Before
	public void recordAndOpenRecords() throws Exception {
		MainActivity main = TestHost.startMain(folder.getRoot());
		TestHost.recordTake(main, 10);
		// The take is then looked for as record_temp.mp3 in the temporary folder.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bSave).performClick();
		take = new File(folder.getRoot(), "record_temp.mp3");
		// A 65000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
		main.recordsClick(null);
		controller = Robolectric.buildActivity(Records.class, shadowOf(main).getNextStartedActivity()).setup();
		records = controller.get();
	}

	private void tapAndWaitForTheWaveform() throws Exception {
		// Polls previewing for at most 20 seconds, sleeping 10 ms and running queued main-looper
		// work each round. The assert fails if loading never ended.
		shadowOf(records.getListView()).performItemClick(0);
		for (long end = System.currentTimeMillis() + 20000; records.previewing && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			TestHost.idle();
		}
		assertFalse(records.previewing);
	}

	private String text(int id) {
		return ((TextView) records.findViewById(id)).getText().toString();
	}

	private void touch(View view, int action, float x) {
		// Down time and event time are 0, y is 10, with no meta state; WaveformView reads only the
		// action and x.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	@Test
	public void tapPlaysTheRecordAndDragOnTheWaveformSeeks() throws Exception {
		tapAndWaitForTheWaveform();
		MediaPlayer player = ReflectionHelpers.getField(records, "player");
		assertTrue(player.isPlaying());
		assertEquals("Pause", text(R.id.playButton));
		assertEquals("00:00 / 01:05", text(R.id.TimeRecord));
		// 160 kbit/s at 44100 Hz: 522.4 bytes a frame.
		assertEquals(take.length() / (144 * 160000 / 44100.0), records.recordData.getFrameCount(), 1.5);

		int max = records.waveform.getMaxPosition();
		assertTrue(max > 0);
		// Only ACTION_UP seeks, so the player must land at the quarter mark, not at the half or
		// the third.
		touch(records.waveform, MotionEvent.ACTION_DOWN, max / 2);
		touch(records.waveform, MotionEvent.ACTION_MOVE, max / 3);
		touch(records.waveform, MotionEvent.ACTION_UP, max / 4);
		TestHost.idle();
		// With max 480: x = 120, and 65000 × 120 / 480 = 16250 ms within 2 ms. Also 65 × 120 / 480
		// = 16 gives 00:16.
		assertEquals(65000.0 * (max / 4) / max, player.getCurrentPosition(), 2);
		assertEquals(String.format("00:%02d / 01:05", 65 * (max / 4) / max), text(R.id.TimeRecord));

		// The play button toggles: Play while paused, Pause while playing.
		records.buttonPlayClick(null);
		assertEquals("Play", text(R.id.playButton));
		assertFalse(player.isPlaying());
		records.buttonPlayClick(null);
		assertEquals("Pause", text(R.id.playButton));
		assertTrue(player.isPlaying());
	}

	@Test
	public void anotherRecordOrLeavingReleasesThePlayerAndEndsTheTickers() throws Exception {
		tapAndWaitForTheWaveform();
		MediaPlayer first = ReflectionHelpers.getField(records, "player");
		// Tapping again must release the first player to END.
		tapAndWaitForTheWaveform();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		MediaPlayer second = ReflectionHelpers.getField(records, "player");
		Runnable updateTask = ReflectionHelpers.getField(records, "updateTask");
		View bars = records.findViewById(R.id.visualizer);
		Handler barsHandler = ReflectionHelpers.getField(bars, "handler");
		// Destroying must release the second player and remove both the list's update task and the
		// bars' refresh task.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertFalse(records.updateHandler.hasCallbacks(updateTask));
		assertFalse(barsHandler.hasCallbacks(ReflectionHelpers.getField(bars, "refreshTask")));
	}

	@Test
	public void playingFeedsTheSpectrumBars() throws Exception {
		tapAndWaitForTheWaveform();
		Visualizer visualizer = ReflectionHelpers.getField(records, "visualizer");
		ShadowVisualizer shadow = Shadow.extract(visualizer);
		// Every FFT pair is (3, 4), so all bins have the same magnitude and every bar must reach
		// the same level.
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			public int getFft(byte[] fft) {
				for (int i = 0; i < fft.length; i += 2) {
					fft[i] = 3;
					fft[i + 1] = 4;
				}
				return Visualizer.SUCCESS;
			}
		});
		shadow.triggerDataCapture();
		View bars = records.findViewById(R.id.visualizer);
		Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
		bars.draw(canvas);
		bars.draw(canvas);
		int[] levels = ReflectionHelpers.getField(bars, "barLevels");
		assertTrue(levels.length >= 34);
		for (int level : levels) {
			// 3² + 4² = 25: (int) (10 log10 25) = 13, times 8.
			assertEquals(104, level);
		}
	}

	@Test
	public void loaderReadsOnlyMp3AndStopsWhenCancelled() throws Exception {
		// The .wav path does not exist, so the null return shows the extension is checked before
		// any file is opened.
		assertNull(WaveformLoader.load(folder.getRoot() + "/take.wav", fraction -> true));
		assertEquals(1, WaveformLoader.load(take.getPath(), fraction -> false).getFrameCount());
	}
}
