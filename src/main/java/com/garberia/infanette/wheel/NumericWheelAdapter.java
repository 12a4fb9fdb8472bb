/*
 * Supplies the consecutive integers from minValue to maxValue, both included, as wheel item text,
 * optionally passed through a String.format pattern.
 */
package com.garberia.infanette.wheel;

public class NumericWheelAdapter implements WheelAdapter {
	private boolean enabled = false;
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public NumericWheelAdapter() {
		this(0, 9);
	}

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	@Override
	public String getItem(int index) {
		String str;
		// Index 0 maps to minValue, and indexes outside 0 to count - 1 give null; for example, 1
		// to 31 has 31 items.
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			if (format != null) {
				str = String.format(format, value);
			} else {
				str = Integer.toString(value);
			}
		} else {
			str = null;
		}
		return str;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Digits of the larger magnitude, plus one for a minus sign: -5 to 12 gives 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int result = Integer.toString(max).length();
		if (minValue < 0) {
			result++;
		}
		return result;
	}
}
