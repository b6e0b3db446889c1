/*
 * Holds a label and paints it centred over the normal progress drawing, in white with a black
 * shadow.
 */
package com.fenretix.apps.downloadmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws the text given to setText over its bar.
 */
public class ProgressBarText extends ProgressBar {
	
	private String text = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public ProgressBarText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(2, 0, 0, Color.BLACK);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}
	
	public synchronized void setText(String text) {
		this.text = text;
		// Unlike invalidate, postInvalidate may be called off the UI thread, and the redraw still
		// runs on the UI thread.
		postInvalidate();
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The baseline y = (height - ascent - descent) / 2 centres the glyphs, because ascent is
		// negative: a 40-pixel bar with ascent -11 and descent 3 gives y = 24.
		canvas.drawText(text, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}
}
