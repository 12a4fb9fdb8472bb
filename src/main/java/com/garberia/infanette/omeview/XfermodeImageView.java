/*
 * Makes the image circular by compositing. A circle mask is drawn into an offscreen layer, then
 * the image is drawn in a second layer whose paint uses SRC_IN, so only pixels over the mask
 * survive. With no drawable, or before the view has a size, the plain ImageView drawing runs.
 */
package com.garberia.infanette.omeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 头像：先画圆形遮罩，再以 PorterDuff SRC_IN 叠上图片，显示成圆形；未设置图片时只显示背景（添加头像）。
 */
public class XfermodeImageView extends ImageView {

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint();

	public XfermodeImageView(Context context) {
		this(context, null);
	}

	public XfermodeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XfermodeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// Restoring to this count pops both layers: the image layer merges onto the mask with
		// SRC_IN, then the result goes onto the canvas.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		// The radius is half the shorter side, so a 200x100 view gets a centred circle of radius
		// 50.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, maskPaint);
		canvas.saveLayer(0, 0, getWidth(), getHeight(), imagePaint);
		super.onDraw(canvas);
		canvas.restoreToCount(layer);
	}
}
