/*
 * Holds the UUID strings the BLE service uses to find its GATT service, its notify and write
 * characteristics and the notification descriptor, and tests a scanned device name for an exact
 * match.
 */
package com.garberia.infanette.fragment.main.breath.util.ble;

/**
 * 设备的 UUID 与名称配置
 */
public class BleConfig {

	public static  String SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static  String NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	public static  String WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

	public static  String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public static boolean isTargetDevice(String bleName){
           return bleName.equals("HPM_RADAR");
    }

}
