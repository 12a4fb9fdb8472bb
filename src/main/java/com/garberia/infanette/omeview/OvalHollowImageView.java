/*
 * Draws the image clipped to the oval that fills the view, then strokes a white ring over it. The
 * path, rectangle and paint are allocated once and reused on every draw. The ring is drawn after
 * the clip is restored, so the clip does not cut it.
 */
package com.garberia.infanette.omeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成椭圆（正方形时为圆），外加一圈空心白边。
 */
public class OvalHollowImageView extends ImageView {

	private final Path clipPath = new Path();
	private final RectF rect = new RectF();
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OvalHollowImageView(Context context) {
		this(context, null);
	}

	public OvalHollowImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OvalHollowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		// The stroke is 3 dp in pixels, for example 6 px at density 2.
		ringPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addOval(rect, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
		// A stroke straddles its path, so insetting the oval by half the width keeps the whole
		// ring inside the view. A 6 px stroke is inset 3 px on each side.
		float half = ringPaint.getStrokeWidth() / 2;
		rect.inset(half, half);
		canvas.drawOval(rect, ringPaint);
	}
}
