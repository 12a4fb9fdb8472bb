/*
 * Posts a runnable to run on the view's next animation frame through View.postOnAnimation.
 */
package com.garberia.infanette.fragment.main.photoalbum.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class PhotoViewCompat {

	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
