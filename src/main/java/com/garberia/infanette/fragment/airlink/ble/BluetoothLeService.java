/*
 * Runs a background service that scans for one bound BLE device, connects to it over GATT and
 * sends it a match command, reporting success or failure to the config handler from
 * AirlinkHandlers. A scan result whose address equals the MAC saved in PrefsUtil stops the scan
 * and opens a GATT client. The GATT callbacks turn each event into an in-app broadcast, and
 * gattReceiver reacts to those broadcasts on the main thread. After service discovery the steps
 * run one at a time through callbacks: the notification descriptor write, then a read, then the
 * match command write. Public static fields expose the link state to other classes, and a
 * disconnect closes the client, clears state and scans again while the service runs.
 */
package com.garberia.infanette.fragment.airlink.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.garberia.infanette.fragment.airlink.ConfigModule.GosAirlinkConfigCountdownActivity;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Address of the last device a new GATT client was opened for; connectDevice reuses the
	 * existing client only for this same address, and close() leaves it set.
	 */
	public static String connectedDeviceAddress = null;
	// 1: disconnected, 2: services ready / data flowing, 3: GATT connected, 4: BLE not supported
	public static int connectionState = 1;
	public static boolean servicesReady = false;
	public static boolean initialized = false;
	public static boolean justDisconnected = false;
	/**
	 * Raised on service discovery so the first data broadcast afterwards writes the match command;
	 * that broadcast clears it again.
	 */
	public static boolean matchPending = false;
	public static int idleCounter = 0;
	public static int retryCount = 0;

	/**
	 * True once connectDevice has issued a GATT request, not once the link is up; connect() does
	 * nothing while it is set, and only clearBluetooth clears it.
	 */
	protected boolean connected = false;
	protected BluetoothAdapter.LeScanCallback leScanCallback;
	protected final int notificationId = 1111;
	protected boolean canAutoConnect = true;

	/**
	 * Counts data broadcasts since the last resetState; the CONNECTED message goes out when it
	 * reaches exactly 2.
	 */
	private long dataCounter = 0;
	private String deviceName;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCallback gattCallback;
	private boolean scanning = false;
	/**
	 * Built with the service object, so posted work runs on that thread's looper; scan results and
	 * the scan timeout both run through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Cleared in onDestroy so a late disconnect broadcast does not restart scanning.
	 */
	private boolean serviceRunning = true;
	private boolean scanBlocked = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Counts adapter state broadcasts in pairs: the first of each pair may reset state, the second
	 * sets the count back to 0.
	 */
	private int bluetoothStateChanges = 0;
	public Object statusTag = "0";
	protected boolean readyToConnect = true;

	/**
	 * Milliseconds a scan may run before scanTimeoutTask reports failure; onStart sets 5000 and a
	 * disconnect lowers it to 1000 for the rescan.
	 */
	public long scanPeriod = 5000;
	/**
	 * Posted by scanLeDevice(true) and removed by scanLeDevice(false), so it fires only when no
	 * matching device was found within scanPeriod; it is the only place that sends FAILED.
	 */
	Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
			sendToHandler(GosAirlinkConfigCountdownActivity.CountdownMessage.FAILED.ordinal(), AirlinkHandlers.getInstance(getApplicationContext()).getConfigHandler(), null);
		}
	};

	/**
	 * Handles the broadcasts the GATT callbacks send plus adapter and A2DP state changes, and
	 * drives connectionState and the rescan from them.
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action..." + action);
			if ("com.garberia.infanette.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtil.i("gh", "ACTION_GATT_CONNECTED.../搜索蓝牙//////////");
				connectionState = 3;
			} else if ("com.garberia.infanette.ACTION_GATT_DISCONNECTED".equals(action)) {
				LogUtil.i("gh", "ACTION_GATT_DISCONNECTED...关闭蓝牙///////////");
				connectionState = 1;
				LogUtil.i("lgc", "关闭蓝牙==============" + serviceRunning);
				// disconnect must come before close, as it needs the client; close then nulls it
				// so the next connectDevice builds a new client instead of reusing this one.
				disconnect();
				close();
				// resetState zeroes dataCounter so CONNECTED can be sent again on the next link;
				// initBluetooth below runs clearBluetooth, which clears connected so that
				// connect() acts on the next scan match.
				resetState();

				// 蓝牙服务,自动重连开关为true
				if (bluetoothAdapter.isEnabled() && serviceRunning) {
					// 启动蓝牙扫描
					scanPeriod = 1000;
					// 初始化BLUETOOTH,自带重新连接
					initBluetooth();
				}

				// 断开连接
				justDisconnected = true;
				// justDisconnected stays true for only 500 ms after each disconnect. The timer then
				// ends its thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						justDisconnected = false;
						timer.cancel();
					}
				}, 500);

			} else if ("com.garberia.infanette.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				LogUtil.i("gh", "ACTION_GATT_SERVICES_DISCOVERED...发现蓝牙///////////");
				// matchPending is raised before displayGattServices starts the descriptor and read
				// chain, so it is already set when the first data broadcast from that chain
				// arrives.
				connectionState = 2;
				matchPending = true;
				displayGattServices(getSupportedServices());

				servicesReady = true;
			} else if ("com.garberia.infanette.ACTION_DATA_AVAILABLE".equals(action)) {
				LogUtil.i("gh", "ACTION_DATA_AVAILABLE...传输数据///////////");
				connectionState = 2;
				if (matchPending == true) {
					matchPending = false;
					setMatchingBle();
				}

				// Example: starting from 0 after resetState, the first data broadcast makes 1 and
				// sends nothing, the second makes 2 and sends CONNECTED, a third makes 3 and sends
				// nothing more until the next reset.
				dataCounter++;
				if (2 == dataCounter) {
					LogUtil.i("gh", "发送完成...完成///////////");
					sendToHandler(GosAirlinkConfigCountdownActivity.CountdownMessage.CONNECTED.ordinal(), AirlinkHandlers.getInstance(context).getConfigHandler(), null);
				}
				// Only broadcasts for the notify characteristic carry this extra; the others carry
				// the text and hex extra, so data is null for them.
				byte[] data = intent.getExtras().getByteArray("com.garberia.infanette.EXTRA_DATA_BYTE");
				if (data == null) {
					return;
				}

			} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {// 蓝牙状态发生改变
				LogUtil.i("lgc", "----------------CONNECTION_STATE_CHANGED=====蓝牙状态发生改变1=========---------------------");
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				bluetoothStateChanges++;
				LogUtil.i("lgc", "-----------------STATE_CHANGED=====蓝牙状态发生改变2=========--很奇怪耶------------------------------");

				// State is reset only while the count is 1 and the adapter reports off; no scan is
				// started here.
				if (bluetoothStateChanges == 1 && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					resetState();
				}
				if (bluetoothStateChanges == 2) {
					bluetoothStateChanges = 0;
				}

			}
		}
	};

	private List<Integer> integerList = new ArrayList<>();

	/**
	 * Clears per-link state only; connected, connectionState and the GATT client are left to the
	 * callers.
	 */
	private void resetState() {
		deviceName = "";
		dataCounter = 0;
		canAutoConnect = true;
		readyToConnect = true;
	}

	/**
	 * Builds a new scan callback each time initBluetooth runs; each result is posted to handler,
	 * so matching and connecting run on the same thread as the timeout task.
	 */
	private void createScanCallback() {
		leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
				handler.post(new Runnable() {
					@Override
					public void run() {

						String name = device.getName();
						LogUtil.i("muk", "=====搜索");

						// Devices that report no name are skipped even if their address matches
						// the saved one.
						if (name != null) {

							deviceName = name.trim();
							LogUtil.i("muk", "=====查找====deviceName  " + deviceName + "   mac  " + device.getAddress());
							// 保证蓝牙绑定相一致
							if (PrefsUtil.getRadarBleDeviceMac(getApplicationContext()).equals(device.getAddress())) {
								// The saved MAC is compared as an exact string; on a match the
								// scan and its timeout stop before the GATT connect starts.
								scanLeDevice(false);
								connect(device.getAddress());
							}
						}

					}
				});
			}
		};
	}

	/**
	 * Builds a new Message with the given what and obj; a null handler drops it without error.
	 * Codes are CountdownMessage ordinals, so reordering that enum changes what the receiver sees.
	 */
	public static void sendToHandler(int code, Handler handler, Object obj) {
		Message message = new Message();
		message.what = code;
		message.obj = obj;
		if (handler != null)
			handler.sendMessage(message);// 发送消息
	}

	/**
	 * Resets the link through clearBluetooth, obtains the manager and adapter only if not already
	 * held, then starts a scan. Without LE support or an adapter it sets connectionState to 4 and
	 * starts nothing.
	 */
	public void initBluetooth() {

		clearBluetooth();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			connectionState = 4;
			return;
		}

		// 获取BluetoothAdapter
		if (bluetoothManager == null)
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothAdapter == null)
			bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			LogUtil.d("test", "mBluetoothAdapter == null");
			connectionState = 4;
			return;
		}
		createScanCallback();
		scanLeDevice(true);
	}

	/**
	 * Below API 18 it sets state 4. Otherwise it acts only if a connection was attempted: it stops
	 * the scan and clears the flags so connect() runs again, but leaves the GATT client open.
	 */
	public void clearBluetooth() {

		if (getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			LogUtil.i("test", "clearBT =清除蓝牙。停止搜索= isOnServiceConnected::" + connected);
			// 重置蓝牙设备
			if (connected) {
				scanBlocked = false;
				connected = false;
				servicesReady = false;
				scanLeDevice(false);
				connectionState = 1;
				readyToConnect = true;
			}
		} else {
			connectionState = 4;
			return;
		}
	}

	/**
	 * With enable it starts a legacy scan and posts a timeout unless scanBlocked is set, and each
	 * such call posts another timeout. Without enable it stops the scan and removes every pending
	 * timeout. Nothing happens before the adapter is set.
	 */
	protected void scanLeDevice(final boolean enable) {
		if (bluetoothAdapter == null)
			return;
		if (enable) {
			if (!scanBlocked) {
				// Stops scanning after a pre-defined scan period.
				LogUtil.i(TAG, "开启蓝牙扫描----------");

				scanning = true;
				bluetoothAdapter.startLeScan(leScanCallback);

				handler.postDelayed(scanTimeoutTask, scanPeriod);
			}
		} else {
			if (leScanCallback != null)
				bluetoothAdapter.stopLeScan(leScanCallback);
			LogUtil.i(TAG, "scanLeDevice关闭蓝牙扫描----------");
			scanning = false;
			handler.removeCallbacks(scanTimeoutTask);
		}

	}

	/**
	 * Parses the string form of the API level; a non-numeric value yields 0, which clearBluetooth
	 * treats as below API 18.
	 */
	public static int getSdkVersion() {
		int sdkVersion = 0;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
		}
		return sdkVersion;
	}

	/**
	 * Synchronized so callers on different threads cannot both pass the connected check. A running
	 * scan is stopped first, and connected takes connectDevice's result, so a failed attempt lets
	 * the next call try again.
	 */
	public synchronized void connect(final String address) {
		System.out.println("mScanning.1..:" + scanning);
		if (scanning)
			scanLeDevice(false);
		LogUtil.i("tets", "连接地址isOnServiceConnected 1..." + connected);
		if (!connected) {
			connected = connectDevice(address); // attempt connection
			LogUtil.i("tets", "连接地址isOnServiceConnected 2..." + connected);
		}

	}

	/**
	 * Writes MATCH_COMMAND to the write characteristic; it runs from onCharacteristicRead and from
	 * the first data broadcast after discovery.
	 */
	private void setMatchingBle() {
		LogUtil.i("gh", "setMatchingBle...写入数据///////////////////////////////////////////////////////////////////////////////////////////////");
		writeCharacteristic(BleUuids.MATCH_COMMAND);
	}

	/**
	 * Stops at the first characteristic that matches NOTIFY_CHAR_UUID. It enables notifications,
	 * reads that characteristic and writes the match command. A null list does nothing. The stack
	 * takes one request at a time: the read goes out from onDescriptorWrite and the match command
	 * from onCharacteristicRead.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices != null) {
			System.err.println("ACTION_GATT_SERVICES_DISCOVERED");
			LogUtil.i("tets", "tets/..displayGattServices..................");
			for (BluetoothGattService gattService : gattServices) {
				String uuid = null;
				uuid = gattService.getUuid().toString();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				System.err.println("uuid：：" + uuid);
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					System.err.println("------uuid：：" + uuid);
					if (uuid.equals(BleUuids.NOTIFY_CHAR_UUID)) {
						setCharacteristicNotification(gattCharacteristic, true);
						System.err.println("-----------------1------------------");
						return;
					}
				}
			}
		}
	}

	/**
	 * Lists the four in-app actions the GATT callbacks broadcast plus the adapter and A2DP state
	 * changes gattReceiver handles.
	 */
	private IntentFilter buildIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garberia.infanette.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.garberia.infanette.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.garberia.infanette.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.garberia.infanette.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

		return intentFilter;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Holds a partial wake lock, which keeps the CPU running with the screen off, with no timeout;
	 * it is created once and held until releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Runs on every start request. The GATT callback must exist before initBluetooth, since a scan
	 * match connects with it; scanPeriod goes back to 5000 because a disconnect lowers it to 1000.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.i(TAG, "蓝牙线程开始 onStart~~~");
		super.onStart(intent, startId);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			initGattCallback();
		}
		scanPeriod = 5000;
		// The receiver takes broadcasts from this app and the system only: from API 33 by the
		// not-exported flag, below it by a signature permission that only this app holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(gattReceiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(gattReceiver, buildIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		initBluetooth();
		acquireWakeLock();
	}

	/**
	 * serviceRunning is cleared first so a disconnect broadcast still in flight does not start a
	 * new scan; the receiver is unregistered last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceRunning = false;
		stopSelf();
		releaseWakeLock();
		clearBluetooth();
		// clearBluetooth acts only while connected: the scan, its timeout and the GATT client end
		// here in any case.
		scanLeDevice(false);
		close();
		if (gattReceiver != null)
			unregisterReceiver(gattReceiver);
	}

	/**
	 * Sends an action-only broadcast limited to this package, which gattReceiver takes on the main
	 * thread.
	 */
	private void broadcastAction(final String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Notify-characteristic values go out as raw bytes; any other characteristic's value goes out
	 * as its text followed by its hex dump, and an empty value adds no extra at all.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// Device data stays inside this app.
		intent.setPackage(getPackageName());
		LogUtil.d("test", "====broadcastUpdate");
		if (BleUuids.NOTIFY_CHAR_UUID.equals(characteristic.getUuid().toString())) {// 若通知数据
			int flag = characteristic.getProperties();
			// Only picks which log line is written; the bytes pass on unchanged either way.
			if ((flag & 0x01) != 0) {
				LogUtil.d(TAG, "UINT16.");
			} else {
				LogUtil.d(TAG, "UINT8.");
			}
			intent.putExtra("com.garberia.infanette.EXTRA_DATA_BYTE", characteristic.getValue());
		} else {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				// Example: bytes 0x41 0x0A give the text "A" and its newline, another newline,
				// then "41 0A ".
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X ", byteChar));
				intent.putExtra("com.garberia.infanette.EXTRA_DATA_WEIGHT", new String(data) + "\n" + stringBuilder.toString());
			}
		}
		sendBroadcast(intent);
	}

	/**
	 * Lets clients bound in the same process get this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d("test", "onUnbind");

		// Only the GATT client is closed; the scan, receiver and wake lock stay active. A closed
		// client reports no disconnect, so a link that was up or being made is handled here as
		// one: the flags are cleared and the bound device is searched for again.
		close();
		if (connected)
			broadcastAction("com.garberia.infanette.ACTION_GATT_DISCONNECTED");
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Gets the manager if missing and always fetches the adapter again; returns false when either
	 * is unavailable.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				LogUtil.i(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			LogUtil.i(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Returns true once a connect request was issued, not once the link is up; the outcome arrives
	 * in onConnectionStateChange. Otherwise a new client is made with autoConnect false, which
	 * makes a direct attempt.
	 */
	public boolean connectDevice(final String address) {
		if (bluetoothAdapter == null || address == null) {
			LogUtil.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (connectedDeviceAddress != null && address.equals(connectedDeviceAddress) && bluetoothGatt != null) {
			LogUtil.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");

			if (bluetoothGatt.connect())
				return true;
			else
				return false;

		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogUtil.i(TAG, "Device not found.  Unable to connect.");
			return false;
		}

		// The same gattCallback serves every client this service opens.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		LogUtil.e(TAG, "Trying to create a new connection.");
		connectedDeviceAddress = address;

		return true;
	}

	/**
	 * Asks the stack to drop the link; the result returns as STATE_DISCONNECTED in the callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		LogUtil.d("test", " mBluetoothGatt.disconnect()");
		bluetoothGatt.disconnect();
	}

	/**
	 * A closed client sends no further callbacks, so no disconnect broadcast follows from closing
	 * it.
	 */
	public void close() {
		if (bluetoothGatt != null) {
			LogUtil.d("test", "mBluetoothGatt.close()");
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * The result returns through onCharacteristicRead, which then writes the match command.
	 */
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		LogUtil.i("test", "readCharacteristic");
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.e(TAG, "BluetoothAdapter not initialized");
			return;
		} else
			bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Looks the write characteristic up by UUID on every call, sets the value on it and queues the
	 * write; the return value is only logged and completion arrives in onCharacteristicWrite.
	 */
	public void writeCharacteristic(final byte value[]) {
		LogUtil.e("test", "writeCharacteristic");
		if (bluetoothAdapter == null || bluetoothGatt == null || value == null) {
			LogUtil.e(TAG, "BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(BleUuids.SERVICE_UUID));
		BluetoothGattCharacteristic gaCharacteristic = gattService.getCharacteristic(UUID.fromString(BleUuids.WRITE_CHAR_UUID));
		gaCharacteristic.setValue(value);

		boolean success = bluetoothGatt.writeCharacteristic(gaCharacteristic);
		LogUtil.e("test", "writeCharacteristic：：end " + success);

	}

	/**
	 * Enables local delivery, then for the notify characteristic writes its client config
	 * descriptor with the enable value or two zero bytes. If the descriptor is missing nothing is
	 * written, so onDescriptorWrite never fires and the read and match command after it never
	 * happen.
	 */
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.e(TAG, "BluetoothAdapter not initialized");
			LogUtil.i("tets", "tets/....setCharacteristicNotification.........null.......");

			return;
		}
		LogUtil.i("tets", "characteristic.getUuid().toString()：：end" + characteristic.getUuid().toString());
		boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		LogUtil.i("tets", "发送通知的情况::::::" + success);
		if (BleUuids.NOTIFY_CHAR_UUID.equals(characteristic.getUuid().toString())) {

			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.CLIENT_CONFIG_UUID));
			if (descriptor != null) {
				if (enabled)
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				else
					descriptor.setValue(new byte[] { 0x00, 0x00 });

				boolean writeE = bluetoothGatt.writeDescriptor(descriptor);

				if (writeE)
					LogUtil.d("tets", "写入       mBluetoothGatt.writeDescriptor==true");
				else
					LogUtil.d("tets", "写入       mBluetoothGatt.writeDescriptor==false");

			}
		}
	}

	/**
	 * Null with no client; the list is filled only once discovery has finished.
	 */
	public List<BluetoothGattService> getSupportedServices() {
		if (bluetoothGatt == null)
			return null;

		return bluetoothGatt.getServices();
	}

	/**
	 * The callbacks arrive off the main thread; each turns its event into an in-app broadcast so
	 * gattReceiver changes state on the main thread.
	 */
	private void initGattCallback() {
		gattCallback = new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				LogUtil.i(TAG, "onConnectionStateChange:-改变--");
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					broadcastAction("com.garberia.infanette.ACTION_GATT_CONNECTED");
					// Discovery starts as soon as the link is up, and its result comes to
					// onServicesDiscovered.
					LogUtil.v(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					System.err.println("Disconnected from GATT server.");
					broadcastAction("com.garberia.infanette.ACTION_GATT_DISCONNECTED");
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				System.out.println("onServicesDiscovered..............=============");
				LogUtil.i(TAG, "onServicesDiscovered:---");
				// A failed discovery only logs, so no notification setup or match command follows.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					broadcastAction("com.garberia.infanette.ACTION_GATT_SERVICES_DISCOVERED");
				} else {
					LogUtil.i(TAG, "onServicesDiscovered 有异常出现: " + status);
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				System.out.println("onCharacteristicChanged..............===============");
				LogUtil.i(TAG, "onCharacteristicChanged:");
				broadcastUpdate("com.garberia.infanette.ACTION_DATA_AVAILABLE", characteristic);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				System.out.println("onCharacteristicRead..............==========");
				LogUtil.i("test", "onCharacteristicRead---");
				// Only a successful read is broadcast, but the match command below is written
				// either way.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					LogUtil.i("test", "BluetoothGatt.GATT_SUCCESS");
					broadcastUpdate("com.garberia.infanette.ACTION_DATA_AVAILABLE", characteristic);
				}
				// The read is done, so the match command can go out now.
				setMatchingBle();
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
				System.out.println("onCharacteristicWrite......接收........==========");
				LogUtil.i("test", "onCharacteristicWrite----");
				// A successful write is broadcast as data, so it counts toward the dataCounter
				// total that sends CONNECTED.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					LogUtil.d("test", "BluetoothGatt.GATT_SUCCESS");
					broadcastUpdate("com.garberia.infanette.ACTION_DATA_AVAILABLE", characteristic);
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				LogUtil.i("test", "onDescriptorWrite--");
				// The read below is issued whatever the status, so a failed descriptor write still
				// moves the chain on.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					LogUtil.i(TAG, "Callback: Wrote GATT Descriptor successfully.");
				} else if (status == BluetoothGatt.GATT_FAILURE) {
					LogUtil.i(TAG, "Callback: Error writing GATT Descriptor: " + status);
				} else {
					LogUtil.i(TAG, "Callback: Error writing GATT Descriptor: " + status);
				}
				// The descriptor write is done, so the read can go out now.
				readCharacteristic(descriptor.getCharacteristic());
			}
		};

	}

}
