/*
 * Drives the scan loop between the camera and the decoder. The constructor builds the zxing reader
 * for the formats chosen by decodeMode, starts a decode thread, starts the preview and asks for
 * one frame for that thread. The decode thread turns and crops the frame, decodes it and posts
 * success or failure back to this handler on the main thread. A failure asks for the next frame at
 * once; a success passes the result to the activity and asks again after a delay. After quit(),
 * messages still arriving are dropped by the running flag.
 */
package com.garberia.infanette.fragment.airlink.zxing.decode;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garberia.infanette.fragment.airlink.zxing.CaptureActivity;
import com.garberia.infanette.fragment.airlink.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs on the main thread. Starts the preview, has each preview frame decoded on a decode thread,
 * and hands a decoded code to the activity. After a miss it asks for the next frame at once; after
 * a hit it scans again after a pause, until quit() is called when the activity leaves.
 */
public final class CaptureHandler extends Handler {

	/**
	 * Bit flags that can be combined; for example, BARCODE_MODE | QRCODE_MODE reads both kinds.
	 */
	public static final int BARCODE_MODE = 0x100;
	public static final int QRCODE_MODE = 0x200;

	/**
	 * DECODE goes to the decode thread; the other three come back to this handler.
	 */
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;
	private static final int RESTART_PREVIEW = 4;
	/**
	 * Pause after a hit, so one code is not read again while the activity is still answering it.
	 */
	private static final long RESCAN_DELAY_MS = 2000;

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * Set false by quit() and checked first in handleMessage, so no frame is requested after the
	 * activity leaves.
	 */
	private boolean running = true;

	public CaptureHandler(CaptureActivity activity, CameraManager cameraManager,
			int decodeMode) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if ((decodeMode & BARCODE_MODE) != 0) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
					BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39,
					BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
					BarcodeFormat.CODABAR));
		}
		if ((decodeMode & QRCODE_MODE) != 0) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		// Hints are set once here, and decodeWithState reuses the same readers for every frame.
		multiFormatReader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Bound to the decode thread's looper, so decode() runs off the main thread and frames
		// never block the UI.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		// The preview must run before the frame request, since requestPreviewFrame does nothing
		// otherwise.
		cameraManager.startPreview();
		cameraManager.requestPreviewFrame(decodeHandler, DECODE);
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		switch (msg.what) {
			case DECODE_SUCCEEDED:
				activity.handleDecode((Result) msg.obj, null);
				// The result goes to the activity at once; the next frame is asked for only after
				// RESCAN_DELAY_MS.
				sendEmptyMessageDelayed(RESTART_PREVIEW, RESCAN_DELAY_MS);
				break;
			case DECODE_FAILED:
			// A missed frame is followed at once by a request for the next one, so scanning runs
			// as fast as decoding allows.
			case RESTART_PREVIEW:
				cameraManager.requestPreviewFrame(decodeHandler, DECODE);
				break;
			default:
				break;
		}
	}

	/**
	 * Stops the preview and the decode thread.
	 */
	public void quit() {
		running = false;
		// Stopping the preview first clears any pending frame request before the decode thread
		// ends.
		cameraManager.stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms for the decode thread. A decode still running may post a late
			// result, which running=false then ignores.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Drops results and restarts already in the queue, including a delayed RESTART_PREVIEW.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
		removeMessages(RESTART_PREVIEW);
	}

	/**
	 * Runs on the decode thread. The camera image is landscape: it is turned to portrait first,
	 * so that the activity's framing rect (portrait) applies.
	 */
	private void decode(byte[] data, int width, int height) {
		// Only the first width*height bytes of data, the luminance rows, are copied; any colour
		// data after them is ignored.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Turns the image 90° clockwise: the pixel at column x, row y lands in row x,
				// column height-1-y of the new image, whose rows are height long. For example,
				// with width 4 and height 3, pixel (x=1, y=0) goes to index 1*3+3-0-1 = 5, which
				// is row 1, column 2.
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		// Swapped so that width and height describe the turned, portrait image.
		int tmp = width;
		width = height;
		height = tmp;

		Rect rect = new Rect(0, 0, width, height);
		Rect framingRect = activity.getFramingRect();
		if (framingRect != null) {
			// Limits decoding to the part of the frame under the on-screen framing rect, measured
			// in frame pixels.
			rect.intersect(framingRect);
		}
		Result rawResult = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated,
					width, height, rect.left, rect.top, rect.width(), rect.height(), false);
			rawResult = multiFormatReader.decodeWithState(
					new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// 没有找到二维码，继续扫描
		} finally {
			// Clears the reader's state after every attempt, hit or miss, so one frame does not
			// carry over into the next.
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			// Message.obtain(this, …) targets this handler, so the outcome is handled on the main
			// thread.
			Message.obtain(this, DECODE_SUCCEEDED, rawResult).sendToTarget();
		} else {
			Message.obtain(this, DECODE_FAILED).sendToTarget();
		}
	}
}
