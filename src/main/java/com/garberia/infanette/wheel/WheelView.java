/*
 * Wheel picker that draws the current item and its neighbours around two divider lines. A vertical
 * drag becomes a live offset; on release the offset is rounded to whole rows and the selection
 * moves through setCurrentItem, which notifies listeners. An adapter must be set before the wheel
 * shows items or reacts to touch. Listeners fire for changes made from code and from touch alike.
 */
package com.garberia.infanette.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件：竖直拖动切换选项，松手后停在最近的一项。
 * setCurrentItem 在选项变化时通知 OnWheelChangedListener（旧值、新值），选项不变时什么也不做；
 * 循环滚轮的越界下标绕回，非循环滚轮忽略越界下标。
 */
public class WheelView extends View {

	/**
	 * Rows asked for in height: with 36 dp rows the preferred height is 180 dp.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Row height in pixels, 36 dp, for example 72 px at density 2.
	 */
	private int itemHeight;

	private float touchStartY;
	/**
	 * Finger travel since touch-down, positive when dragging down. It is added to every row's y
	 * while dragging and reset to 0 on touch-down and on release.
	 */
	private float scrollingOffset;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		itemPaint.setTextSize(16 * density);
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(18 * density);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		itemHeight = (int) (36 * density);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// With no adapter or no items the call is ignored, so the adapter has to be set first.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// The double modulo keeps negatives in range: with 10 items, -1 becomes 9 and 12
			// becomes 2.
			index = (index % count + count) % count;
		}
		// An unchanged index brings no redraw and no callback.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		// Listeners run after currentItem is updated, so getCurrentItem inside a callback already
		// returns the new index.
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// resolveSize honours an exact or at-most height from the layout, and otherwise asks for
		// five rows.
		int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * 相对当前项偏移 offset 的选项文字；非循环滚轮越界时为 null
	 */
	private String itemAt(int offset) {
		int count = adapter.getItemsCount();
		// On a non-cyclic wheel the index can fall outside 0..count-1 and reaches the adapter
		// unchanged. The adapter's getItem must return null there for the row to be skipped.
		int index = currentItem + offset;
		if (isCyclic && count > 0) {
			index = (index % count + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (adapter == null) {
			return;
		}
		float centerX = getWidth() / 2f;
		// One extra row above and below the five (i from -3 to 3), so rows sliding in during a
		// drag are already drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = itemAt(i);
			if (text == null) {
				continue;
			}
			// Rows sit one itemHeight apart from the centre and all shift together by the drag
			// offset.
			float y = centerY + i * itemHeight + scrollingOffset;
			Paint paint = (i == 0) ? valuePaint : itemPaint;
			if (i == 0 && label != null) {
				text = text + label;
			}
			// ascent is negative, so subtracting half of descent plus ascent centres the glyphs
			// vertically on y.
			canvas.drawText(text, centerX, y - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) {
			// Touches are still consumed when disabled or without an adapter.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = event.getY();
			scrollingOffset = 0;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset = event.getY() - touchStartY;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 向上拖动选中后面的项，停在最近的一项
			int steps = Math.round(-scrollingOffset / itemHeight);
			// With 72 px rows, a 100 px upward drag gives round(1.39) = 1 step forward, while a 30
			// px drag rounds to 0 and the wheel snaps back.
			scrollingOffset = 0;
			int target = currentItem + steps;
			if (!isCyclic) {
				// Non-cyclic targets are clamped to the first or last item, so a long drag stops
				// at the end; cyclic targets are wrapped by setCurrentItem.
				target = Math.max(0, Math.min(adapter.getItemsCount() - 1, target));
			}
			setCurrentItem(target);
			// Needed even when the item did not change: setCurrentItem then returns without
			// invalidating, and the offset has just been reset.
			invalidate();
			break;
		}
		return true;
	}
}
