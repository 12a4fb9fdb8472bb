/*
 * Ring-shaped progress view: a full grey circle with a blue arc on top, starting at twelve o'clock
 * and running clockwise for progress/max of a turn. The setters store the value and call
 * postInvalidate, which is why they may be called from any thread.
 */
package com.garberia.infanette.fragment.airlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上画出 progress/max 的弧。setProgress 可在任何线程调用。
 */
public class RoundProgressBar extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	/**
	 * volatile so that onDraw on the UI thread sees values set from other threads.
	 */
	private volatile int max = 100;
	private volatile int progress = 0;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public void setProgress(int progress) {
		// Clamped to 0..max at the time of the call; for example, 150 with max 100 becomes 100.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twentieth of the shorter side, and the oval is inset by half a stroke so
		// the ring stays inside the view. For example, a 200 px view gives a 10 px stroke inset 5
		// px.
		float stroke = Math.min(getWidth(), getHeight()) / 20f;
		float half = stroke / 2;
		paint.setStrokeWidth(stroke);
		oval.set(half, half, getWidth() - half, getHeight() - half);
		paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x4F, 0xA3, 0xE0));
		// -90 starts the arc at the top; for example, progress 25 of 100 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
	}
}
