package com.garberia.infanette.fragment.main.breath.util.ble2;

import java.util.Comparator;

/**
 * Orders devices by the absolute value of their RSSI, smallest first.
 */
public class SignalComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareSignal((DeviceInfo) arg0, (DeviceInfo) arg1);
	}

	public int compareSignal(DeviceInfo device1, DeviceInfo device2) {
		// Example: RSSI -40 and -70 give 40 - 70 = -30, so -40 sorts first.
		return Math.abs(device1.getRssi()) - Math.abs(device2.getRssi());
	}

}
