/*
 * Turns a WaveformLoader's frame levels into one column per density pixels when the size changes.
 * It draws them shifted left by offset, with a playback line. Drawing and touches map between
 * pixels and the track through maxPosition, which onSizeChanged sets to the width and
 * setParameters can replace. A SeekListener must be set before touches arrive.
 */
package com.dralatro.mp3recorder.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.dralatro.mp3recorder.audio.WaveformLoader;

/**
 * Draws the levels of a WaveformLoader across the view's width, one column every density
 * pixels, with a line at the playback position. Dragging on it reports the fraction of the track
 * under the finger to its SeekListener.
 */
public class WaveformView extends View {

	public interface SeekListener {
		/** The finger is down or moving at fraction p of the track. */
		void onSeeking(float p);
		/** The finger lifted at fraction p of the track. */
		void onSeekTo(float p);
		void onSeekFinished();
	}

	private SeekListener listener;
	private WaveformLoader data;
	private float density = 1f;
	private int[] heights;
	private int maxPosition;
	private int offset;
	private double playbackSeconds;
	private final Paint wavePaint = new Paint();
	private final Paint linePaint = new Paint();

	public WaveformView(Context context) {
		super(context);
		wavePaint.setColor(Color.rgb(64, 160, 255));
		linePaint.setColor(Color.WHITE);
	}

	public void setListener(SeekListener listener) {
		this.listener = listener;
	}

	public void setWaveformData(WaveformLoader data) {
		this.data = data;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	/**
	 * Turns the frame levels into column heights: the loudest frame under each column, scaled so
	 * that the loudest of the track fills the view's height.
	 */
	public void computeLevels() {
		int[] levels = data.getFrameLevels();
		// At least one column, even when the view is narrower than density.
		int columns = Math.max(1, (int) (getWidth() / density));
		heights = new int[columns];
		// Starting at 1 keeps an all-silent track from dividing by zero.
		int max = 1;
		for (int level : levels) {
			max = Math.max(max, level);
		}
		for (int column = 0; column < columns; column++) {
			// With 100 frames and 40 columns, column 0 covers frames 0 and 1. With fewer frames
			// than columns, to stays at least from + 1, so neighbouring columns repeat a frame
			// instead of staying empty.
			int from = (int) ((long) column * levels.length / columns);
			int to = Math.max(from + 1, (int) ((long) (column + 1) * levels.length / columns));
			for (int i = from; i < to && i < levels.length; i++) {
				heights[column] = Math.max(heights[column], (int) ((long) levels[i] * getHeight() / max));
			}
		}
	}

	/**
	 * The waveform's width in pixels: it fills the view.
	 */
	public int getMaxPosition() {
		return getWidth();
	}

	public void setParameters(int maxPosition, int offset) {
		this.maxPosition = maxPosition;
		this.offset = offset;
	}

	public void setPlaybackPosition(double seconds) {
		playbackSeconds = seconds;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Setting data after the first layout leaves heights null, and nothing drawn, until
		// computeLevels is called.
		if (data != null) {
			computeLevels();
			maxPosition = width;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (heights == null) {
			return;
		}
		wavePaint.setStrokeWidth(density);
		int middle = getHeight() / 2;
		for (int i = 0; i < heights.length; i++) {
			float x = i * density - offset;
			canvas.drawLine(x, middle - heights[i] / 2, x, middle + heights[i] / 2, wavePaint);
		}
		// 13 s at 44100 Hz with 1152-sample frames is about 497.7 frames. Of 2490 frames across
		// maxPosition 1000, the line lands near x = 199.9 before offset.
		double frames = playbackSeconds * data.getSampleRate() / data.getSamplesPerFrame();
		float x = (float) (frames / data.getFrameCount() * maxPosition) - offset;
		canvas.drawLine(x, 0, x, getHeight(), linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float p = Math.max(0f, Math.min(1f, (offset + event.getX()) / maxPosition));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			listener.onSeeking(p);
			break;
		case MotionEvent.ACTION_UP:
			listener.onSeekTo(p);
			listener.onSeekFinished();
			break;
		default:
		}
		// Returning true, for DOWN too, keeps the rest of the gesture coming here.
		return true;
	}
}
