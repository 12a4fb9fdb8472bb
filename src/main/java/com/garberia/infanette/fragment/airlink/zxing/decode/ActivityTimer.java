/*
 * Watchdog for the scanner activity. onResume starts a five-minute timer on the main looper that
 * finishes the activity, and onPause or shutdown cancels it, so the activity closes only after
 * five minutes in the foreground without a pause.
 */
package com.garberia.infanette.fragment.airlink.zxing.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.garberia.infanette.util.LogUtil;

/**
 * Finishes the scanner when it has stood open for a while without being left or resumed, so the
 * camera is not kept on for nothing.
 */
public final class ActivityTimer {

	private static final String TAG = ActivityTimer.class.getSimpleName();
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask;

	public ActivityTimer(final Activity activity) {
		finishTask = new Runnable() {
			@Override
			public void run() {
				LogUtil.log(TAG, "Finishing activity due to inactivity");
				activity.finish();
			}
		};
	}

	public void onResume() {
		// Removing first means that repeated resumes restart the countdown instead of stacking
		// several finish tasks.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void onPause() {
		handler.removeCallbacks(finishTask);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
