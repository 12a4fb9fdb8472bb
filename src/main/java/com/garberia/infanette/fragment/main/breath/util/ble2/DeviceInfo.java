/*
 * Pairs a Bluetooth device with its last signal strength, so adapters can show a device and
 * comparators can order devices by that reading.
 */
package com.garberia.infanette.fragment.main.breath.util.ble2;

import android.bluetooth.BluetoothDevice;

/**
 * 设备信息
 * @ClassName: DeviceInfo 
 * @Description: 设备信息
 */
public class DeviceInfo {
	private int rssi;
	private BluetoothDevice device;

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
}
