/*
 * Zoom and pan for an ImageView built from three matrices. baseMatrix fits the drawable into the
 * view, zoomMatrix holds the user's pinch and drag in view pixels, and apply() sets their product
 * as the image matrix. Touches go to the scale detector first and then to the gesture detector;
 * update() and any change of view size recompute the fit and reset the zoom. The attacher installs
 * itself as the view's touch and layout listener, so replacing that touch listener turns zooming
 * off.
 */
package com.garberia.infanette.fragment.main.photoalbum.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Adds zoom to an ImageView: the picture fits the view, a pinch zooms it (1x to 3x), a drag moves
 * the zoomed picture, and a single tap goes to the OnTapListener. Call update() when the drawable
 * changes.
 */
public class PhotoAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnTapListener {
		void onTap(View view, float x, float y);
	}

	/**
	 * Upper limit of the zoom over the fitted size; the lower limit, 1, is the fitted size itself.
	 */
	private static final float MAX_SCALE = 3f;

	private final ImageView imageView;
	/**
	 * baseMatrix is the fit, zoomMatrix the user's zoom and drag, and drawMatrix a reused buffer
	 * for their product.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private OnTapListener tapListener;

	public PhotoAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector go on to report scroll and tap for
				// this gesture.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onTap(PhotoAttacher.this.imageView, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A drag moves the picture only while zoomed in; at fitted size the picture does
				// not move.
				if (getScale() > 1f) {
					// Negated because onScroll distances are the previous position minus the new
					// one.
					zoomMatrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Clamps the resulting scale and applies only the ratio needed to reach it. For
				// example, scale 2.5 with factor 1.5 gives target 3 and a step of 1.2, so the
				// total never passes MAX_SCALE or falls below 1.
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				zoomMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		update();
	}

	public void setOnTapListener(OnTapListener listener) {
		tapListener = listener;
	}

	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		// Reads only the X scale; zoomMatrix only ever gets uniform scaling and translation, so X
		// and Y scale are equal.
		return values[Matrix.MSCALE_X];
	}

	/** Fits the current drawable into the view again and drops any zoom. */
	public void update() {
		baseMatrix.reset();
		zoomMatrix.reset();
		Drawable drawable = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		// With no drawable, a drawable without intrinsic size, or a view not yet laid out, the fit
		// stays the identity; the layout listener calls update again once the view has a size.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			// CENTER keeps the aspect ratio and centres the picture. For example, a 400×200
			// picture in a 200×200 view is scaled by 0.5 and sits 50 px down.
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale detector sees every event first, so its pinch state is current when the
		// gesture detector handles the same event.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed in, the drag belongs to the picture, not to the pager.
		if (v.getParent() != null) {
			// Also blocks the parent during any multi-finger touch, so a pinch at fitted size is
			// not taken by the pager.
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
		}
		// Returning true claims every touch on this view.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of size refits the picture; a move at the same size keeps the current
		// zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	private void apply() {
		drawMatrix.set(baseMatrix);
		// postConcat applies the zoom after the fit, so zoom and drag work in view pixels.
		drawMatrix.postConcat(zoomMatrix);
		imageView.setImageMatrix(drawMatrix);
	}
}
