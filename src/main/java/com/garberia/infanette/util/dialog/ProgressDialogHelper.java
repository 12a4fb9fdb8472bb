/*
 * Manages one process-wide progress dialog held in the static instance field. showProgress
 * dismisses any visible dialog before replacing it. showThenDismiss changes the title and closes
 * the dialog a second later, and cancelProgress goes through the dialog's cancel path.
 */
package com.garberia.infanette.util.dialog;

import android.content.Context;
import android.os.Handler;

public class ProgressDialogHelper {
	public static MyProgressBarDialog instance = null;

	public static void showProgress(Context c, int msg) {
		dismissProgress();
		instance = new MyProgressBarDialog(c);
		instance.setTitleText(msg);
		instance.show();
	}

	public static void dismissProgress() {
		if (instance != null && instance.isShowing()) {
			instance.dismiss();
		}
	}

	public static void showThenDismiss(int msg) {
		if (instance != null) {
			instance.setTitleText(msg);
			// new Handler() binds to the calling thread's Looper, so this method needs a thread
			// that has one, such as the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
				}
			}, 1000);// 1秒后执行Run中的代码
		}
	}

	public static void cancelProgress() {
		if (instance != null) {
			instance.cancel();
		}
	}

}
