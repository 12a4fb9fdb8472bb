/*
 * Owns the single Camera used by the scanner. openDriver opens it once and points its preview at a
 * surface, and startPreview and stopPreview track whether frames are flowing. requestPreviewFrame
 * installs a one-shot callback that passes the next frame to a Handler, so the decoder must ask
 * again after every frame. State changes are synchronized, and closeDriver stops the preview
 * before releasing the camera.
 */
package com.garberia.infanette.fragment.airlink.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.garberia.infanette.util.LogUtil;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on the scanner's SurfaceHolder and hands single
 * preview frames to the decoder on request.
 */
public final class CameraManager {

	private static final String TAG = CameraManager.class.getSimpleName();

	/**
	 * Null until openDriver and again after closeDriver; every method that uses it checks for null
	 * first.
	 */
	private Camera camera;
	/**
	 * Preview size of the camera image (landscape, as the sensor gives it).
	 */
	private Point cameraResolution;
	/**
	 * Keeps the preview from being started or stopped twice.
	 */
	private boolean previewing;
	/**
	 * Cleared when a frame is delivered or the preview stops, so each request yields at most one
	 * message.
	 */
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * Each frame asked for is sent once to previewHandler as (what, width, height, data).
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Copied to a local before the field is cleared, so the message still goes to the
			// handler that asked.
			Handler handler = previewHandler;
			if (handler != null && cameraResolution != null) {
				previewHandler = null;
				handler.obtainMessage(previewMessage, cameraResolution.x,
						cameraResolution.y, data).sendToTarget();
			} else {
				LogUtil.log(TAG, "Got preview callback, but no handler for it");
			}
		}
	};

	public CameraManager(Context context) {
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/**
	 * Opens the camera driver and sets its preview on the given surface (portrait).
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// Reuses a camera that is already open, so a second openDriver only rebinds the surface.
		Camera theCamera = camera;
		if (theCamera == null) {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none; that case is turned into an IOException.
			theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException("No camera to open");
			}
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		// Turns only the on-screen preview by 90 degrees. Frames handed to the callback stay in
		// sensor orientation, which is why the decoder turns them itself.
		theCamera.setDisplayOrientation(90);
		Camera.Size size = theCamera.getParameters().getPreviewSize();
		// Width and height as the sensor gives them, for example 1280 by 720; these become arg1
		// and arg2 of every frame message.
		cameraResolution = new Point(size.width, size.height);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			// The preview is stopped and its pending callback cleared before release.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Point getCameraResolution() {
		return cameraResolution;
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			// Drops a pending one-shot request, so no frame arrives after the preview has stopped.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int what) {
		// Ignored while not previewing, so a request before startPreview or after stopPreview gets
		// no frame.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * 打开闪光灯
	 */
	public synchronized void openLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	/**
	 * 关闭闪光灯
	 */
	public synchronized void closeLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * Called only from the synchronized light methods, so it holds the manager's lock.
	 */
	private void setFlashMode(String mode) {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			LogUtil.warn(TAG, "Camera refused flash mode " + mode);
		}
	}
}
