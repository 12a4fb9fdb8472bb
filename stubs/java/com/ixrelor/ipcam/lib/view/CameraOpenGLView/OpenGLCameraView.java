/*
 * Stand-in for com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView of the P2P camera library
 * (an OpenGL video view). No camera hardware: while the session's video runs it draws a plain frame
 * naming the camera's DID; takeSnapshot hands a Bitmap of what it shows to the listener on the main
 * looper.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.ixrelor.ipcam.lib.control.IpCamManager;

public class OpenGLCameraView extends View {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private IpCamManager.P2pSession session;
	private boolean hardwareDecode;
	private int touchType;
	private boolean zoom;
	private IsSnapshotInterface snapshotListener;

	public OpenGLCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startVideo(IpCamManager.P2pSession session, boolean hardwareDecode) {
		this.session = session;
		this.hardwareDecode = hardwareDecode;
		invalidate();
	}

	public void setontouchType(int type) {
		touchType = type;
	}

	public void setZoom(boolean value) {
		zoom = value;
	}

	public void setSnapshotListener(IsSnapshotInterface listener) {
		snapshotListener = listener;
	}

	public void takeSnapshot() {
		int w = getWidth() > 0 ? getWidth() : 640;
		int h = getHeight() > 0 ? getHeight() : 360;
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawFrame(new Canvas(bitmap), w, h);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (snapshotListener != null) {
					snapshotListener.snapshotReady(bitmap);
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawFrame(canvas, getWidth(), getHeight());
		if (session != null && session.isVideoRunning()) {
			postInvalidateDelayed(1000);
		}
	}

	private void drawFrame(Canvas canvas, int w, int h) {
		canvas.drawColor(Color.BLACK);
		if (session == null || !session.isVideoRunning()) {
			return;
		}
		canvas.drawColor(Color.rgb(0x30, 0x50, 0x70));
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(12, h / 10));
		canvas.drawText(session.did, w / 2f, h / 2f, paint);
	}
}
