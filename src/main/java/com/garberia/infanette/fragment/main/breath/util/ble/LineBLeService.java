/*
 * Runs as an Android service that scans for devices with the target name, hands them to AppUtil,
 * and connects over GATT to an address given by a caller. It enables notifications on the notify
 * characteristic and turns 20-byte notification packets into two rolling plot series. GATT
 * callbacks do not act themselves: they send package-local broadcasts, so the follow-up work in
 * the registered receiver runs on the main thread. After service discovery the steps follow a
 * fixed order, each started from the previous step's callback: descriptor write, then
 * characteristic read, then the checksummed match command. Results reach the UI as Messages sent
 * to the handler held by AirlinkHandlers, and connection status is kept in static fields that
 * other classes can read.
 */
package com.garberia.infanette.fragment.main.breath.util.ble;

import android.annotation.SuppressLint;
import android.app.Service;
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

import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.airlink.ble.BleUuids;
import com.garberia.infanette.fragment.main.breath.LineMainActivity;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class LineBLeService extends Service {
    private final static String TAG = LineBLeService.class.getSimpleName();
    /**
     * Static, so the address outlives this instance; connect reuses the open GATT handle only when
     * it is asked for this same address and the handle is not null.
     */
    public static String lastDeviceAddress = null;

    /**
     * Values set in this class: 1 at start, after a disconnect and in clearBluetooth; 3 on
     * connect; 2 once services are found or data arrives; 4 when BLE, an adapter or API level 18
     * is missing.
     */
    public static int connectionState = 1;
    /**
     * Set by the receiver after handleServices returns, and cleared by clearBluetooth while
     * connected.
     */
    public static boolean servicesDiscovered = false;
    public static boolean initialized = false;
    public static boolean justDisconnected = false;
    public static int lastEvent = -1;

    public static int status = 0x01;

    /**
     * 发现服务后为true，收到数据后为false
     */
    public static boolean gattReady = false;

    public static int frameCount = 0;

    public static int errorCount = 0;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds whether the last connect call got a request started, not whether the link is up;
     * connectToAddress skips connecting while it is true, and clearBluetooth resets it.
     */
    protected boolean connected = false;
    /**
     * True from setScanning(true) until setScanning(false) or stopScanTask ends the scan;
     * connectToAddress reads it to stop a running scan before connecting.
     */
    private boolean scanning = false;
    /**
     * Null until initialize builds it, which is why setScanning(false) checks it before stopping
     * the scan.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Created while the service is being built on the main thread, so posted scan results and
     * stopScanTask both run on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Cleared only in onDestroy, so a disconnect handled after teardown has started does not
     * trigger a new scan.
     */
    private boolean serviceActive = true;
    /**
     * Held from onStart until onDestroy; the null check in acquireWakeLock keeps repeated onStart
     * calls down to one lock.
     */
    private PowerManager.WakeLock wakeLock = null;
    private long lastUpdateTime = 0;
    private long lastPacketTime = 0;

    /**
     * Counts adapter state broadcasts in pairs, going 1, 2, then back to 0; only the first of each
     * pair can reset the connection state.
     */
    private int stateChangeCount = 0;

    private List<Byte> pendingBytes = new ArrayList<Byte>();

    public Object placeholder = "0";

    protected boolean ready = true;
    protected final int magicId = 1111;
    private int packetIndex = 0;
    private int retryCount = 0;
    private int pendingCount = 0;

    private long startTime = 0;

    /**
     * 读取数据 单元体
     */
    private List<Integer> byteBuffer = new ArrayList<>();

    /**
     * Runs on the main thread and carries out each step the GATT callback announces. Its action
     * strings must match the ones sent by broadcastAction and broadcastUpdate and the ones listed
     * in createIntentFilter, or the step is lost.
     */
    private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            System.out.println("action..." + action);
            if ("com.garberia.infanettelink.util.ble.ACTION_GATT_CONNECTED".equals(action)) {
                // 连接成功 步骤一
                connectionState = 3;
            } else if ("com.garberia.infanettelink.util.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // 设备断开 步骤二
                connectionState = 1;
                // Order matters: disconnect, then close, which releases the handle and nulls it.
                // The next connect to the same address then builds a new GATT instead of reusing
                // this one.
                disconnectGatt();
                closeGatt();
                resetConnectionState();
                //断开蓝牙后 自动重新扫描
                if (bluetoothAdapter.isEnabled() && serviceActive) {
                    // initialize first runs clearBluetooth, which drops the connected flag so
                    // connectToAddress will connect again, and then starts a new 5-second scan.
                    initialize();
                }
                // justDisconnected stays true for 500 ms. It is cleared from a Timer thread, not
                // from this receiver's thread, and the timer then ends its thread.
                justDisconnected = true;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        justDisconnected = false;
                        timer.cancel();
                    }
                }, 500);
            } else if ("com.garberia.infanettelink.util.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                /*
                 * 处理所有的服务项和特征项
                 */
                LogUtil.i("gh", "ACTION_GATT_SERVICES_DISCOVERED...发现蓝牙///////////");
                // Service discovery succeeded; gattReady stays true until the first data
                // broadcast, marking the gap between discovery and the first reply.
                connectionState = 2;
                gattReady = true;
                packetIndex = 0;

                // Starts the notify, read and match-command chain; servicesDiscovered is only set
                // once this call returns.
                handleServices(getSupportedServices());

                servicesDiscovered = true;
            } else if ("com.garberia.infanettelink.util.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                LogUtil.i("gh", "ACTION_DATA_AVAILABLE...传输数据///////////");
                // Any data broadcast, including a write confirmation, marks the link as active.
                connectionState = 2;
                if (gattReady) {
                    gattReady = false;
                }

                // Updates of the notify characteristic, whether from a notification or from the
                // read, carry this byte extra. A write confirmation carries only the text extra,
                // so this is null and parsing is skipped.
                byte[] data_byte = intent.getExtras().getByteArray("com.garberia.infanettelink.util.ble.EXTRA_DATA_BYTE");

                if(data_byte != null) {
                    parseData(data_byte);
                }

            } else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // Only logged; it changes no state.
                LogUtil.i("lgc", "----------------CONNECTION_STATE_CHANGED=====蓝牙状态发生改变1=========---------------------");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Example: on the first change the count becomes 1, and if the adapter is now
                // disabled the state is reset. The next change makes it 2 and it goes back to 0,
                // so the check only runs on odd-numbered changes.
                stateChangeCount++;
                LogUtil.i("lgc", "-----------------STATE_CHANGED=====蓝牙状态发生改变2=========--很奇怪耶------------------------------");
                //返回初始状态
                if (stateChangeCount == 1 && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    resetConnectionState();
                }
                if (stateChangeCount == 2) {
                    stateChangeCount = 0;
                }
            }
        }
    };


    /**
     * 每次扫描持续5秒
     */
    public long scanPeriod = 5 * 1000;
    /**
     * Posted by setScanning(true) to end the scan after scanPeriod. Only this timeout path sends
     * message 991 to the link handler, because setScanning(false) removes the task first.
     */
    Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "蓝牙扫描 完成-----");
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            if (AirlinkHandlers.getInstance(getApplicationContext()).getLinkHandler() != null) {
                sendMessage(991, AirlinkHandlers.getInstance(getApplicationContext()).getLinkHandler(), null);
            }
        }
    };

    /**
     * Builds the callback that startLeScan uses; it must exist before setScanning(true), and
     * initialize builds it just before starting the scan.
     */
    private void createScanCallback() {

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // The scan callback may arrive off the main thread, so each result is posted to
                // handler, and the name check and the device-list update happen on the main
                // looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String bleName = device.getName();

                        // Devices that advertise no name are skipped. The name is trimmed before
                        // the exact-match test, so trailing spaces after the target name still
                        // match.
                        if (bleName != null) {
                            bleName = bleName.trim();
                            LogUtil.i("muk", "=====查找=======" + bleName);
                            if (BleConfig.isTargetDevice(bleName)) {
                                LogUtil.i("muk", "=====进入=======1");
                                // Matching devices go to AppUtil together with their signal
                                // strength; connecting is left to a caller of connectToAddress.
                                AppUtil.addBreathDevice(device, rssi);
                            }
                        }
                    }
                });

            }
        };

    }


    /**
     * 设备连上后。发送给设备端，手机需要匹配的指令。
     */
    private void sendMatchingData() {
        LogUtil.i("gh", "setMatchingBle...写入数据///////////");
        // The checksum is written into the last byte of the array passed in, so it gets a copy
        // and the shared command stays as it is.
        writeData(BleUuids.MATCH_COMMAND.clone());
    }


    /**
     * 重置连接状态
     */
    private void resetConnectionState() {
        // Puts the packet counter, ready flag, retry count and last packet time back to their
        // start values; connectionState and the GATT handle are left alone.
        packetIndex = 0;
        ready = true;
        retryCount = 0;
        lastPacketTime = 0;
    }

    /**
     * 解析数据
     *
     * @param data
     */
    private synchronized void parseData(byte[] data) {
        // Each call handles one packet: its bytes go into byteBuffer and the third byte picks the
        // layout. Being synchronized keeps two calls from sharing the buffer. A packet under 3
        // bytes throws on get(2); the exception is only printed and the packet is dropped.
        try {
            for (int i = 0; i < data.length; i++) {
                byteBuffer.add(Integer.valueOf(data[i]));
            }
            int showedListSize = byteBuffer.size();
            // Example: a third byte of 1 selects the vital-signs log; any other value, such as 0
            // or 5, is treated as plot data.
            switch (byteBuffer.get(2)) {
                case 1:
                    // Bytes are summed as signed values here, without the unsigned conversion used
                    // below. Example: bytes 3 and 4 of 10 and 20 log 30. This case only logs and
                    // sends nothing.
                    int _xl = byteBuffer.get(3) + byteBuffer.get(4);
                    int _hx = byteBuffer.get(5) + byteBuffer.get(6);
                    LogUtil.i("test", "    呼吸 ::[" + _hx + "]    心率 ::[" + _xl + "]");
                    break;
                default:

                    final List<Float> list0 = new ArrayList<>();
                    final List<Float> list1 = new ArrayList<>();
                    int dateInt = 0;
                    String str = "";
                    // Each signed byte becomes 0..255: -56 gives -56 + 256 = 200, while 72 stays
                    // 72. Bytes 0 to 9 fill list0 and every later byte fills list1.
                    for (int i = 0; i < showedListSize; i++) {
                        //强制转换 signed byte to unsigned byte
                        if (byteBuffer.get(i) < 0) {
                            dateInt = byteBuffer.get(i) + 256;
                        } else {
                            dateInt = byteBuffer.get(i);
                        }

                        if (i <= 9) {
                            list0.add(Float.valueOf(dateInt));
                        } else {
                            list1.add(Float.valueOf(dateInt));
                        }

                        str += byteBuffer.get(i) + " , ";
                    }

                    // Only a packet of exactly 20 bytes passes, putting 10 values into each
                    // channel; shorter or longer packets are dropped without a message.
                    if (list0.size() == 10 && list1.size() == 10) {


                        // 把解析的byte数据 放入显示数组
                        for (int i = 0; i < 10; i++) {
                            LineBLeService.this.firstChannel.add(list0.get(i));
                            LineBLeService.this.secondChannel.add(list1.get(i));
                        }

                        LogUtil.i("xx","LineMainActivity.maxNum  "+LineMainActivity.columnCount
                                +"showedList0.size() "+firstChannel.size()
                                +"    showedList1.size() "+secondChannel.size());

                        // 移除旧数据
                        if (firstChannel.size() > LineMainActivity.columnCount) {
                            // Example with columnCount 100: 100 points plus 10 new ones make 110,
                            // which is over the limit, so the 10 oldest are removed and the series
                            // is back to 100. At most one batch of 10 is removed per packet.
                            for (int i = 0; i < 10; i++) {
                                firstChannel.remove(0);
                            }
                        }
                        // 移除旧数据
                        if (secondChannel.size() >LineMainActivity.columnCount) {
                            for (int i = 0; i < 10; i++) {
                                secondChannel.remove(0);
                            }
                        }

                        // 发送显示数据
                        if (AirlinkHandlers.getInstance(getApplicationContext())
                                .getLinkHandler() != null) {
                            // What 0 carries the first series and what 1 the second. The handler
                            // gets the service's own lists, not copies, so a later packet changes
                            // the same lists the handler received.
                            AirlinkHandlers.sendMessage(0,
                                    AirlinkHandlers.getInstance(getApplicationContext())
                                            .getLinkHandler(), firstChannel);
                            AirlinkHandlers.sendMessage(1,
                                    AirlinkHandlers.getInstance(getApplicationContext())
                                            .getLinkHandler(), secondChannel);
                        }
                        LogUtil.i("test", "    str::[" + str + "]");
                    }
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so a bad packet never leaves bytes behind for the next
            // one.
            byteBuffer.clear();
        }

    }

    /**
     * Each run drops the connection flags, checks for BLE support and an adapter, and starts a new
     * scan. It runs from onStart, and again after each disconnect while the adapter is on and the
     * service is active.
     */
    public void initialize() {
        clearBluetooth();
        // 判断设备是否有蓝牙功能
        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            connectionState = 4;
            return;
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a
        // reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            // The manager and adapter are fetched once and kept for later calls.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            LogUtil.d("test", "mBluetoothAdapter == null");
            connectionState = 4;
            return;
        } else {
            createScanCallback();

            setScanning(true);
        }
    }


    /**
     * On API 18 and up it resets the flags and stops the scan only while connected is true, and
     * otherwise changes nothing. Below API 18, or when the version string fails to parse and reads
     * as 0, it only sets state 4.
     */
    public void clearBluetooth() {
        if (getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtil.i("test", "clearBT =清除蓝牙。停止搜索= isOnServiceConnected::" + connected);
            if (connected) {
                connected = false;
                servicesDiscovered = false;
                setScanning(false);
                connectionState = 1;
                ready = true;
            }
        } else {
            connectionState = 4;
        }
    }


    /**
     * 开启或关闭蓝牙扫描
     *
     * @param enable
     */
    protected void setScanning(final boolean enable) {
        // Does nothing until bluetoothAdapter is set. Starting posts stopScanTask after
        // scanPeriod; stopping removes that task, so no 991 message is sent for a scan the code
        // ended itself.
        if (bluetoothAdapter != null) {
            if (enable) {
                LogUtil.i(TAG, "开启蓝牙扫描----------");
                bluetoothAdapter.startLeScan(leScanCallback);
                handler.postDelayed(stopScanTask, scanPeriod);
                scanning = true;
            } else {
                if (leScanCallback != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
                LogUtil.i(TAG, "关闭蓝牙扫描----------");

                scanning = false;
                handler.removeCallbacks(stopScanTask);
            }
        }
    }

    /**
     * Uses the scan callback built by the last initialize; with no adapter yet, both steps do
     * nothing.
     */
    public void restartScan() {
        clearBluetooth();
        setScanning(true);
    }


    /**
     * Builds a Message with the given what and obj; a null handler means the message is simply
     * dropped.
     */
    public static void sendMessage(int what, Handler handler, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Reads the API level from the string field; a value that is not a number gives 0, which
     * clearBluetooth treats as below API 18.
     */
    public static int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return sdkVersion;
    }


    /**
     * Stops a running scan before connecting. While connected is true a second call does nothing,
     * so reaching another device needs clearBluetooth or a disconnect first. connected takes
     * connect's result, which only says the request was started.
     */
    public synchronized void connectToAddress(String address) {
        System.out.println("mScanning.1..:" + scanning);
        if (scanning) {
            setScanning(false);
        }
        System.out.println("isOnServiceConnected 1..." + connected);
        if (!connected) {
            connected = connect(address);
            System.out.println("isOnServiceConnected 2..." + connected);
        }
    }

    /**
     * 查找通知特征项，开启通知、读取并发送匹配指令。
     */
    private void handleServices(List<BluetoothGattService> gattServices) {
        // The search stops at the first characteristic matching NOTIFY_UUID in any service.
        // Notifications are enabled before the match command is sent, so the device's reply comes
        // through onCharacteristicChanged. The stack takes one request at a time: the read is
        // issued from onDescriptorWrite and the match command from onCharacteristicRead.
        if (gattServices == null)
            return;
        System.err.println("ACTION_GATT_SERVICES_DISCOVERED");
        String uuid = null;

        LogUtil.i("tets", "tets/..displayGattServices..................");
        outerloop:
        for (BluetoothGattService gattService : gattServices) {
            // uuid is reused for the service string and then the characteristic strings.
            // UUID.toString gives lowercase hex, which matches the lowercase NOTIFY_UUID in the
            // equals test.
            uuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            System.err.println("uuid 头：：" + uuid);
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                System.err.println("uuid 子：：" + uuid);
                if (uuid.equals(BleConfig.NOTIFY_UUID)) {

                    // Sends the descriptor write, and the chain continues in onDescriptorWrite.
                    // Breaking out here keeps a second matching characteristic from starting
                    // another write.
                    setCharacteristicNotify(gattCharacteristic, true);

                    System.err.println("-----------------1------------------");
                    break  outerloop;
                }
            }
        }
    }

    /**
     * Lists the four app actions this service sends, plus adapter state and A2DP connection
     * changes; an action left out here never reaches gattReceiver.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garberia.infanettelink.util.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.garberia.infanettelink.util.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.garberia.infanettelink.util.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.garberia.infanettelink.util.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off, so notifications keep being
     * parsed. It has no timeout and lasts until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    /**
     * Only a held lock is released, and the field is nulled so a later acquireWakeLock makes a new
     * one.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        // Order matters: the GATT callback must exist before any connect, and the receiver must be
        // registered before initialize starts the scan that leads to connections and their
        // broadcasts.
        LogUtil.i(TAG, "蓝牙线程开始 onStart~~~");
        super.onStart(intent, startId);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            createGattCallback();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts of these action strings from other apps away
            // from the receiver.
            registerReceiver(gattReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the same limit comes from a signature permission that only this app
            // holds.
            registerReceiver(gattReceiver, createIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        initialize();
        acquireWakeLock();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first, so a disconnect broadcast handled after this point does not start a new
        // scan.
        serviceActive = false;
        stopSelf();
        releaseWakeLock();
        clearBluetooth();
        // clearBluetooth acts only while connected: the scan and the GATT handle end here in any
        // case.
        setScanning(false);
        closeGatt();

        if (gattReceiver != null) {
            unregisterReceiver(gattReceiver);
        }
    }


    /**
     * setPackage limits delivery to receivers in this app, and gattReceiver is one of them.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    /**
     * 获取数据
     *
     * @param action
     * @param characteristic
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);
        // The readings stay inside this app.
        intent.setPackage(getPackageName());

        LogUtil.d("test", "====broadcastUpdate");
        // Notify-characteristic values travel as the raw byte array. Any other characteristic,
        // such as the write characteristic after a write, is sent as text plus hex.
        if (BleConfig.NOTIFY_UUID.equals(characteristic.getUuid().toString())) {
            int flag = characteristic.getProperties();
            // This property bit only picks a log line; the extra is the same either way.
            if ((flag & 0x01) != 0) {
                LogUtil.d(TAG, "UINT16.");
            } else {
                LogUtil.d(TAG, "UINT8.");
            }

            intent.putExtra("com.garberia.infanettelink.util.ble.EXTRA_DATA_BYTE", characteristic.getValue());
        } else {
            // For all other profiles, writes the data formattedly in HEX.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Example: bytes 0x48 0x69 give "Hi" in the default charset, a newline, then "48
                // 69 ". An empty or null value adds no extra, but the intent is still sent.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra("com.garberia.infanettelink.util.ble.EXTRA_DATA_WEIGHT", new String(data) + "\n" + stringBuilder.toString());
            }
        }
        sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound through LocalBinder get this instance directly.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d("test", "onUnbind");
        // Closing on unbind drops the GATT handle, so the next connect builds a new one even for
        // the same address.
        closeGatt();

        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initBluetoothAdapter() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.i(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // Unlike initialize, this replaces the adapter on every call instead of keeping an earlier
        // one.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.i(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        try {
            if (bluetoothAdapter == null || address == null) {
                LogUtil.i("connect", "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            // Previously connected device. Try to reconnect.
            LogUtil.i("connect", "mBluetoothDeviceAddress  ." + lastDeviceAddress);
            // Reuse path: it needs the same address and an open handle, which exists only if
            // closeGatt has not run since, because closeGatt sets the handle to null.
            if (lastDeviceAddress != null && address.equals(lastDeviceAddress) && bluetoothGatt != null) {

                LogUtil.i("connect", "Trying to use an existing mBluetoothGatt for connection.");
                // Returns whether the reconnect request was issued; lastDeviceAddress stays as it
                // was.
                return bluetoothGatt.connect();

            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                LogUtil.i(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the
            // autoConnect
            // parameter to false.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            LogUtil.e(TAG, "Trying to create a new connection.");
            // Stored only after connectGatt returns, so a throwing attempt leaves the previous
            // address. Returning true means a request was started; the outcome arrives in
            // onConnectionStateChange.
            lastDeviceAddress = address;

        } catch (Exception e) {
            // Any exception, such as getRemoteDevice rejecting a malformed address, is printed and
            // reported as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnectGatt() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        LogUtil.d("test", " mBluetoothGatt.disconnect()");
        // Only asks the stack to disconnect; the handle stays open until closeGatt.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void closeGatt() {
        if (bluetoothGatt != null) {
            LogUtil.d("test", "mBluetoothGatt.close()");
            bluetoothGatt.close();
            // Nulling the field makes connect create a new GATT, and makes reads, writes and
            // notify setup return early until then.
            bluetoothGatt = null;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogUtil.i("test", "readCharacteristic");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The result arrives in onCharacteristicRead, which then sends the match command.
        bluetoothGatt.readCharacteristic(characteristic);
    }


    /**
     * 写数据
     */
    public void writeData(byte[] arrayByte) {
        LogUtil.e("test", "writeCharacteristic");
        if (bluetoothAdapter == null || bluetoothGatt == null || arrayByte == null) {
            LogUtil.e(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The service and the write characteristic are looked up by UUID on every write, so this
        // needs a finished service discovery on a device that has both.
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(BleConfig.SERVICE_UUID));
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(BleConfig.WRITE_UUID));
        // The checksum overwrites the last byte, so callers leave a slot at the end of the
        // command.
        arrayByte = appendChecksum(arrayByte);
        gattCharacteristic.setValue(arrayByte);
        // The outcome comes back through onCharacteristicWrite.
        bluetoothGatt.writeCharacteristic(gattCharacteristic);
        LogUtil.e("test", "writeCharacteristic：：end");

    }

    /**
     * Adds up every byte except the first and the last, wrapping at 8 bits, and stores the sum in
     * the last byte of the same array. Example: {0x55, 0x01, 0x02, 0x00} becomes {0x55, 0x01,
     * 0x02, 0x03}, and 100 + 100 gives (byte) 200 = -56. A null array or one under 3 bytes gives
     * null.
     */
    private byte[] appendChecksum(byte[] data) {
        if (data != null && data.length >= 3) {
            // 累加校验，结果写入最后一个字节
            byte count = 0;//累加
            LogUtil.d("test", "发送-----------start-");
            for (int i = 1; i < data.length - 1; i++) {
                LogUtil.d("test", "发送：：" + data[i]);
                count = (byte) (count + data[i]);
            }
            LogUtil.d("test", "发送-----------end-");
            LogUtil.d("test", "发送crc：：" + count);
            data[data.length - 1] = count;
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Built in onStart only when the device reports BLE; connect passes it to connectGatt.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Most callbacks report by broadcast instead of acting here, so the follow-up work runs in
     * gattReceiver on the main thread. The read and the match command are started directly from
     * the descriptor-write and read callbacks.
     */
    private void createGattCallback() {

        gattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                LogUtil.i(TAG, "onConnectionStateChange:-改变--");
                // status here is the callback argument, not the static field, and it is not
                // checked; only the new state decides what happens.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 步骤一：连接成功
                    broadcastAction("com.garberia.infanettelink.util.ble.ACTION_GATT_CONNECTED");

                    // Discovery is started on the stored handle, and its result arrives in
                    // onServicesDiscovered.
                    LogUtil.v(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    System.err.println("Disconnected from GATT server.");
                    // 步骤二：设备断开
                    broadcastAction("com.garberia.infanettelink.util.ble.ACTION_GATT_DISCONNECTED");
                }

            }


            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                System.out.println("onServicesDiscovered..............=============");
                LogUtil.i(TAG, "onServicesDiscovered:---");
                // On failure nothing is broadcast, so notifications are never enabled on this
                // connection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // 步骤三：发现蓝牙成功
                    broadcastAction("com.garberia.infanettelink.util.ble.ACTION_GATT_SERVICES_DISCOVERED");
                } else {
                    LogUtil.i(TAG, "onServicesDiscovered 有异常出现: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                System.out.println("onCharacteristicChanged..............===============");
                LogUtil.i(TAG, "onCharacteristicChanged:");
                // 步骤四：接收数据
                broadcastUpdate("com.garberia.infanettelink.util.ble.ACTION_DATA_AVAILABLE", characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                System.out.println("onCharacteristicRead..............==========");
                LogUtil.i("test", "onCharacteristicRead---");
                // On success the read value is broadcast and parsed like a notification. The match
                // command below goes out whatever the status.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.i("test", "BluetoothGatt.GATT_SUCCESS");
                    broadcastUpdate("com.garberia.infanettelink.util.ble.ACTION_DATA_AVAILABLE", characteristic);
                }
                // The read is done, so the match command can go out now.
                sendMatchingData();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                System.out.println("onCharacteristicWrite......接收........==========");
                LogUtil.i("test", "onCharacteristicWrite----");
                // Only a successful write is broadcast, and the text extra it carries is not
                // parsed by the receiver.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.d("test", "BluetoothGatt.GATT_SUCCESS");
                    broadcastUpdate("com.garberia.infanettelink.util.ble.ACTION_DATA_AVAILABLE", characteristic);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                LogUtil.i("test", "onDescriptorWrite--");
                // The read is issued whatever the status, so the chain continues even after a
                // failed descriptor write.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.i(TAG, "Callback: Wrote GATT Descriptor successfully.");
                } else {
                    LogUtil.i(TAG, "Callback: Error writing GATT Descriptor: " + status);
                }
                // The descriptor write is done, so the read can go out now.
                readCharacteristic(descriptor.getCharacteristic());
            }

        };
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling has two parts: the local setCharacteristicNotification call and the descriptor
        // write to the device. When the descriptor write completes, onDescriptorWrite starts the
        // read.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.e(TAG, "BluetoothAdapter not initialized");

            LogUtil.i("tets", "tets/....setCharacteristicNotification.........null.......");
            return;
        }
        LogUtil.i("tets", "characteristic.getUuid().toString()：：end" + characteristic.getUuid().toString());
        LogUtil.i("tets", "发送通知的情况::::::" + bluetoothGatt.setCharacteristicNotification(characteristic, enabled));
        // Only the notify characteristic gets the descriptor write.
        if (BleConfig.NOTIFY_UUID.equals(characteristic.getUuid().toString())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleConfig.CLIENT_CONFIG_UUID));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean flag = bluetoothGatt.writeDescriptor(descriptor);
            if (flag) {
                LogUtil.d("tets", "写入       mBluetoothGatt.writeDescriptor==true");
            } else {
                LogUtil.d("tets", "写入       mBluetoothGatt.writeDescriptor==false");
            }
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be invoked
     * only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedServices() {
        // Returns null when there is no handle, and handleServices then returns at once.
        if (bluetoothGatt == null)
            return null;

        return bluetoothGatt.getServices();
    }


    public class LocalBinder extends Binder {
        /**
         * Lets a bound client call public methods such as connectToAddress on this instance.
         */
        public LineBLeService getService() {
            return LineBLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    //接受全部 第一个数据和第二个数据
    ArrayList<Float> firstChannel = new ArrayList<Float>();
    /**
     * Both series are package-visible, grow in batches of 10 from parseData, and are trimmed
     * against LineMainActivity.columnCount; they are the lists sent to the handler.
     */
    ArrayList<Float> secondChannel = new ArrayList<Float>();
}
