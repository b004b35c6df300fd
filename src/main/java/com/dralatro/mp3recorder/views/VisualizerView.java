/*
 * Draws FFT capture bytes as columns of stacked gradient tiles. updateFft stores the latest array
 * and invalidates the view. onDraw turns each real and imaginary byte pair into a level, then
 * stacks tiles up to that level. refreshTask, posted on a Handler, repeatedly requests a clear, so
 * the next draw shows no bars and nothing more is drawn until new bytes arrive. onSizeChanged must
 * run before drawing, since it sets the tile sizes and allocates barLevels.
 */
package com.dralatro.mp3recorder.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dralatro.mp3recorder.R;

/**
 * A view that draws a bar visualization of FFT data
 */
public class VisualizerView extends View {

	private byte[] fftData = null;
	private Rect bounds = new Rect();
	private Handler handler;
	private Paint linePaint = new Paint();
	private Paint barPaint;

	// Number of rows
	private final int rowCount = 19;
	
	int barWidth;
	int barHeight;
	
	int barCount;
	int[] barLevels;
	
	private float rowSpacing;
	private float columnSpacing;
	private int viewHeight;

	/**
	 * Rebuilt on every drawn frame. Only slots 0 to 18 are filled, one per row.
	 */
	Bitmap[] bitmaps = new Bitmap[20];

	/**
	 * Entry 0 is blue_fade_19, so bitmaps[0] holds fade 19 and bitmaps[18] holds fade 1. The draw
	 * loop indexes with rowCount - 1 - row, which puts fade 1 on the bottom row.
	 */
	private final int[][] blueFadeIds = new int[][]
    {
        {R.drawable.blue_fade_19, R.drawable.blue_fade_18, R.drawable.blue_fade_17,
        	R.drawable.blue_fade_16, R.drawable.blue_fade_15, R.drawable.blue_fade_14,
        	R.drawable.blue_fade_13, R.drawable.blue_fade_12, R.drawable.blue_fade_11,
        	R.drawable.blue_fade_10, R.drawable.blue_fade_9, R.drawable.blue_fade_8,
        	R.drawable.blue_fade_7, R.drawable.blue_fade_6, R.drawable.blue_fade_5,
        	R.drawable.blue_fade_4, R.drawable.blue_fade_3, R.drawable.blue_fade_2,
        	R.drawable.blue_fade_1}
    };

	int[] columnLevels = new int[34];
	int[] rowLevels = new int[32];
	
	private float[] points;

	public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private boolean needsClear = false;

	/**
	 * Dropping the data as well as setting the flag means the frame after the blank one draws
	 * nothing until updateFft supplies fresh bytes.
	 */
	public final void requestClear() {
		needsClear = true;
		fftData = null;
	}

	/**
	 * Takes FFT bytes as android.media.audiofx.Visualizer captures them and redraws the bars.
	 */
	public final void updateFft(byte[] fft) {
		fftData = fft;
		invalidate();
	}

	private long lastUpdate = 0;

	/**
	 * Reposts itself every 300 ms until the view is detached. It clears only when more than 300
	 * ms have passed since the last clear, which happens on about every other run.
	 */
	final Runnable refreshTask = new Runnable() { 
		public void run() { 
			try {
				// At a 300 ms repost interval the elapsed time is often just under 300, so some
				// runs skip the clear and only repost.
				if (System.currentTimeMillis() - lastUpdate > 300) {
					lastUpdate = System.currentTimeMillis();
					requestClear();
					invalidate();
					handler.postDelayed(refreshTask, 300); 
				}
				else {
					handler.postDelayed(refreshTask, 300); 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	};	
	
	private void init() {
		fftData = null;

		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.rgb(255, 255, 255));

		barPaint = new Paint();
		barPaint.setColor(Color.BLACK);
		barPaint.setStrokeWidth(5);
		
		requestClear();

		handler = new Handler();
		// The first run comes 200 ms after construction; later runs come every 300 ms.
		handler.postDelayed(refreshTask, 200); 
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the pending callback ends the repost loop, which would otherwise continue after
		// detach.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		viewHeight = height;
		
		// Integer division: a width of 350 gives barWidth 10 and barCount 35, not 34.
		barWidth = width / 34; // In pixels
		// 18 px are held back from the height. For example, a height of 208 gives (208 - 18) / 19
		// = 10 px per tile.
		barHeight = (height-18) / rowCount; // In pixels
		
		// Approximate number of bars
		barCount = width / barWidth;
		
		barLevels = new int[barCount];
		
		// Leaves a 3 px gap between columns and a 2.5 px gap between rows.
		columnSpacing = barWidth + 3;
		rowSpacing = barHeight + 2.5f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (needsClear) {
			needsClear = false;
			canvas.drawARGB(0, 0, 0, 0);
			// Returning here skips the bars for this one frame.
			return;
		}
		
		if (fftData == null) {
			return;
		}
		
		// Grows to four floats per FFT byte and is reused while large enough.
		if (points == null || points.length < fftData.length * 4) {
			points = new float[fftData.length * 4];
		}
		
		// The tiles are re-rendered from the drawables on every frame at the current tile size.
		for (int yy = 0; yy < rowCount; yy++) {
			// Initialize the bitmaps
			
			Drawable sprite = getResources().getDrawable(blueFadeIds[0][yy]);
			
			try {
				Bitmap bitmap = Bitmap.createBitmap(barWidth , barHeight, Bitmap.Config.ARGB_8888);			
				Canvas c = new Canvas(bitmap);
                sprite.setBounds(0,0,barWidth,barHeight);
                sprite.draw(c);	
                bitmaps[yy] = bitmap;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		
		}

	
		// Translate the FFT to the required bar levels
		for (int i = 0; i < barCount; i++) {
		
			byte rfk = fftData[2 * i];
            byte ifk = fftData[2 * i + 1];
            
            // The bytes are promoted to int before multiplying. For rfk 3 and ifk 4, the magnitude
            // is 25, log10 × 10 = 13.97, which truncates to 13, and × 8 gives level 104.
            double magnitude = ifk * ifk + rfk * rfk;
            
            double amplitude =  ((int) (Math.log10(magnitude) * 10));
            
            amplitude *=8;
            
			int level = (int) Math.round(amplitude);
			
			try {
				barLevels[i] = level;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	
		try {

			// Draw the columns
			int left = 0;
			for (int j = 0, c=1; j < barCount; j++, left+=(int)columnSpacing, c++) {
	
				// top starts at the bottom tile and moves up by rowSpacing. The compound
				// subtraction truncates back to int, so 198 − 12.5 becomes 185.
				int top = viewHeight - barHeight;
					
				// Draw the rows, from the last fade bitmap upwards
				for (int row = 0; row < rowCount; row++, top-=rowSpacing) {
	                // A column stacks level/rowCount + 1 tiles. Level 104 gives 104/19 = 5, so
	                // rows 0 to 5 are drawn.
	                if (row > barLevels[c]/rowCount) {
	                }
	                else{
	                	canvas.drawBitmap(bitmaps[rowCount - 1 - row], left, top, barPaint);
	                }
                }
									
			}
		} catch (Exception e) {
		}
	}
}
