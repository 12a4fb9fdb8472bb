/*
 * Covers the avatar picture path. startCrop asks the system crop activity for a square result
 * returned inside the Intent. saveCroppedBitmap writes that result to a JPEG file.
 * calculateSampleSize and decodeFile read a file back at reduced size. The caller has to catch the
 * crop result in onActivityResult and pass its Intent on.
 */
package com.garberia.infanette.util.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Avatar pictures: crop, save, decode.
 */
public class BitmapHelper {

	/** The crop result comes back to onActivityResult with this request code. */
	private static final int PIC_FROM_CUTPHOTO = 2;
	/**
	 * Output width and height in pixels; with the 1:1 aspect the crop comes back 300x300.
	 */
	private static final int CROP_SIZE = 300;

	/** Starts the system crop screen on uri: a square, returned as the "data" extra. */
	public static void startCrop(Uri uri, Activity activity) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, PIC_FROM_CUTPHOTO);
	}

	/**
	 * Saves the cropped bitmap of a crop result as a JPEG at path. saveSize is how much to
	 * compress: the JPEG quality is 100 - saveSize.
	 */
	public static void saveCroppedBitmap(Intent data, int saveSize, String path) throws FileNotFoundException {
		// Precondition: data must carry extras, and the picture is the "data" extra requested by
		// return-data.
		Bitmap bitmap = data.getExtras().getParcelable("data");
		if (bitmap == null) {
			throw new FileNotFoundException("no cropped picture");
		}
		FileOutputStream out = new FileOutputStream(path);
		try {
			// Quality is clamped at 0: saveSize 20 gives 80, and any saveSize from 100 up gives 0.
			bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, 100 - saveSize), out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The largest power of two that keeps the decoded picture at least width x height. */
	public static int calculateSampleSize(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			// Doubling goes on while the next halving still covers the target. For a 2000x1500
			// file and 400x300: at 4, 500≥400 and 375≥300, but at 8, 250<400, so 4 is returned. A
			// zero or negative target returns 1.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	public static Bitmap decodeFile(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes with the given sample size; decodeFile returns null when the file cannot be
		// decoded.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
