package com.garberia.infanette.wheel;

/**
 * Wheel changed listener interface. <br>
 * <p>
 * The onChanged() method is called whenever current wheel positions is changed.
 * 
 * @param wheel
 *            the wheel view whose state has changed
 * @param oldValue
 *            the old wheel value
 * @param newValue
 *            the new wheel value
 */

public interface OnWheelChangedListener {
	/**
	 * The wheels in this package treat both values as item indices, as in year = newValue +
	 * minYear.
	 */
	void onChanged(final WheelView wheel, int oldValue, int newValue);
}
