/*
 * Differs from ViewPager only in onInterceptTouchEvent; the two constructors let it be built in
 * code or inflated from a layout.
 */
package com.garberia.infanette.fragment.main.photoalbum.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages. A pinch inside a page can make ViewPager's touch tracking throw
 * IllegalArgumentException ("pointerIndex out of range"); the pager then just does not intercept.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the child page, so the gesture goes on there
			// instead of ending in a crash.
			return false;
		}
	}
}
