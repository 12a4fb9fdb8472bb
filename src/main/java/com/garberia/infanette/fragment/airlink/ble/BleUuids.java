package com.garberia.infanette.fragment.airlink.ble;

/**
 * These are compared with UUID.toString() output, so they must stay lowercase.
 */
public class BleUuids {
	// UUIDs of the BLE service and its notify / write characteristics.
	public static String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static String NOTIFY_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	public static String WRITE_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

	// UUIDs for the Client Characteristic Configuration (Required for notifications).
	public static String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Written once services are discovered, and again on the first data event after that.
	 */
	public static byte[] MATCH_COMMAND = new byte[] { (byte) 0x55, (byte) 0xaa, (byte) 0x03, (byte) 0x05, (byte) 0x01, (byte) 0x00, (byte) 0x0d,
			(byte) 0x0a };

}
