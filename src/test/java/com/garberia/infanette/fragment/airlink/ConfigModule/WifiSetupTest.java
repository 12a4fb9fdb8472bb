/*
 * Walks the Wi-Fi set-up of the camera and radar through the real screens, from the main screen's
 * set-up button to the countdown screen that ends it. Each screen is built from the intent the
 * previous one started, and joinWifi changes what WifiManager reports between steps. System
 * properties in setUp name the camera and module the test libraries answer for, and single tests
 * clear them to force a failure path. runUntil plays both the system and the radar: it pumps the
 * main looper, forwards BluetoothLeService starts to the one shared service and answers scans and
 * GATT connects. The remaining tests drive BluetoothLeService and WifiScanner directly.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.airlink.ble.BluetoothLeService;
import com.garberia.infanette.fragment.airlink.wifi.WifiScanner;
import com.garberia.infanette.fragment.airlink.zxing.CaptureActivity;
import com.garberia.infanette.fragment.main.breath.LineMainActivityTest;
import com.garberia.infanette.fragment.mine.MineFragmentTest;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi set-up of the devices ("cloud set") through the app's screens, with Robolectric's
 * Wi-Fi and Bluetooth, the camera and Gizwits stand-ins and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest
{
	// device 3 of stubs/devices.json; its camera's DID is the plain form of carmera_device_did
	static final String DEVICE = "HLB20250003", CAMERA_DID = "IPCAM-000103-HLBAC", CAMERA_MAC = "5C:CF:7F:10:00:03",
			RADAR_BLE = "C8:FD:19:20:00:03", RADAR_WIFI = "5C:CF:7F:30:00:03";
	/**
	 * The exact bytes the radar must receive as its latest write; they are compared whole, so any
	 * change to the app's command must be mirrored here.
	 */
	static final byte[] MATCH = {0x55, (byte) 0xAA, 0x03, 0x05, 0x01, 0x00, 0x0D, 0x0A};

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice radar = adapter.getRemoteDevice(RADAR_BLE);
	/**
	 * Reassigned in destroyedServiceLeavesNoScanNorLink, so helpers always read the field and
	 * never keep their own copy of the controller.
	 */
	private ServiceController<BluetoothLeService> bleService;
	/**
	 * Read by runUntil on every pass; false makes the radar ignore scans and connections for the
	 * rest of the test.
	 */
	private boolean radarOn = true;

	@Before
	public void setUp()
	{
		TestServer.start();
		// The cameras the IpCamManager library will answer for, written as did:password;
		// noCameraOnTheLanEndsTheSetUp clears it to make the camera unfindable.
		System.setProperty(IpCamManager.CAMERAS_PROPERTY, CAMERA_DID + ":12345678");
		// The module MAC is given in lower case; the success test then expects the upper-case
		// RADAR_WIFI on the server and the lower-case form on screen.
		System.setProperty("gizwits.module.mac", RADAR_WIFI.toLowerCase());
		System.setProperty("gizwits.module.did", DEVICE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		shadowOf(radar).setName("HLB-Radar");
		// the system's side of bindService/startService: one BluetoothLeService instance
		bleService = Robolectric.buildService(BluetoothLeService.class).create();
		// The binder comes from the same instance the tests drive, so a screen that binds talks to
		// bleService and not to a second service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				bleService.get().onBind(null));
		// Every test starts on the home network; its SSID is what the Wi-Fi choice screen
		// pre-fills.
		joinWifi("Home-5G", "11:22:33:44:55:66");
	}

	@After
	public void tearDown()
	{
		System.clearProperty(IpCamManager.CAMERAS_PROPERTY);
		System.clearProperty("gizwits.module.mac");
		System.clearProperty("gizwits.module.did");
		// Only a test that logged in has a client key; unbinding then frees the device code on
		// TestServer so a later test can bind it again.
		if (PrefsUtil.getClientKey(app) != null)
		{
			TestServer.post("DeviceUnbind", "dataJson", TestServer.session(app));
		}
	}

	@Test
	public void setUpMovesDevicesOntoHomeWifiAndBinds() throws Exception
	{
		MainActivity main = MineFragmentTest.logIn(MineFragmentTest.newPhone(), false, null, false).get();
		main.findViewById(R.id.cloud_set).performClick();
		// started() consumes the intent each screen starts, so the click order below must match
		// the real flow; a screen that starts nothing makes started() fail with a
		// NullPointerException.
		Activity one = started(main).setup().get();
		one.findViewById(R.id.link_btnNext).performClick();
		CaptureActivity capture = (CaptureActivity) started(one).setup().get();
		shadowOf(capture).clearNextStartedActivities();  // the main screen's permission request
		// Hands a decoded result straight to the scanner instead of camera frames; the text is the
		// bare device code.
		capture.handleDecode(new Result(DEVICE, null, null, BarcodeFormat.QR_CODE), null);
		// The device lookup answers asynchronously, so the test polls until the next screen's
		// intent appears.
		TestServer.waitFor(() -> shadowOf(capture).peekNextStartedActivity() != null);
		Activity choose = started(capture).setup().get();
		assertEquals("Home-5G", ((EditText) choose.findViewById(R.id.work_wifi_ssid)).getText().toString());
		choose.findViewById(R.id.work_wifi_btnNext).performClick();
		// An empty password is refused with a toast and nothing is started, so the intent taken
		// after the second click is the only one.
		assertEquals(app.getString(R.string.work_wifi_empty_password), ShadowToast.getTextOfLatestToast());
		((EditText) choose.findViewById(R.id.work_wifi_password)).setText("home-pass");
		choose.findViewById(R.id.work_wifi_btnNext).performClick();
		ActivityController<?> threeController = started(choose).setup();
		Activity three = threeController.get();
		// Next stays disabled while the phone is on the home network and not on the camera's
		// hotspot.
		assertFalse(three.findViewById(R.id.link_three_btnNext).isEnabled());
		joinWifi("HLB-A1B2", CAMERA_MAC.toLowerCase());  // the user joins the camera's hotspot and comes back
		// Pausing and resuming makes the screen read the connection info again after joinWifi
		// changed it.
		threeController.pause().resume();
		three.findViewById(R.id.link_three_btnNext).performClick();
		Activity countdown = started(three).setup().get();

		// The countdown screen finishes when the set-up ends, whether it succeeded or failed;
		// until then runUntil keeps the looper, the service and the radar going.
		runUntil(countdown::isFinishing);
		// The server must now hold the radar's Wi-Fi MAC for this member, in upper case.
		assertEquals(RADAR_WIFI, TestServer.post("GetMemberInfo", "dataJson", TestServer.session(app)).getJSONObject("info").getString("mac"));
		assertEquals(app.getString(R.string.configuration_successful),
				((TextView) ProgressDialogHelper.instance.findViewById(R.id.dialog_text_title)).getText().toString());
		assertEquals(app.getString(R.string.MAC) + RADAR_WIFI.toLowerCase(), ((TextView) countdown.findViewById(R.id.tv_mac)).getText().toString());
		assertEquals(RADAR_WIFI, PrefsUtil.getRadarWifiDeviceMac(app));
		assertEquals(DEVICE, PrefsUtil.getDeviceId(app));
		assertTrue(PrefsUtil.isBindDevice(app));
		// the camera got the home Wi-Fi and the phone went back to it; the camera DID is stored encrypted
		List<CMD_Head> sent = IpCamManager.getInstance().getSentCommands();
		// The last command sent to the camera is taken as the Wi-Fi one; its data holds the SSID
		// in bytes 0 to 31 and the password in bytes 32 to 63, and trim() strips the padding after
		// each.
		CMD_Head wifi = sent.get(sent.size() - 1);
		assertEquals(834, wifi.cmd.ioType);
		assertEquals(CAMERA_DID, wifi.did);
		assertEquals("Home-5G", new String(wifi.cmd.data, 0, 32, "UTF-8").trim());
		assertEquals("home-pass", new String(wifi.cmd.data, 32, 32, "UTF-8").trim());
		// WifiConfiguration keeps SSIDs in double quotes, so the phone's rejoin of the home
		// network shows up as the quoted name.
		assertEquals("\"Home-5G\"", lastConfiguredNetwork().SSID);
		JSONObject device = TestServer.post("GetDeviceMacBindingParameter", "deviceCode", DEVICE).getJSONObject("data");
		assertEquals(device.getString("carmera_device_did"), PrefsUtil.getDeviceCamDid(app));
		// the radar got the match command
		assertArrayEquals(MATCH, shadowOf(shadowOf(radar).getBluetoothGatts().get(0)).getLatestWrittenBytes());
		// Every broadcast sent during set-up must name this package; one sent without a package
		// fails here.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())  // the radar's data stays inside the app
		{
			assertEquals(app.getPackageName(), broadcast.getPackage());
		}
		// every set-up screen closes: the main screen is back
		for (Activity a : Arrays.asList(one, capture, choose, three))
		{
			assertTrue(a.isFinishing());
		}
		// Of all the screens opened, only the main one stays open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void nextStaysDisabledOffTheDeviceHotspot()
	{
		// The joined hotspot's BSSID is checked against this stored MAC; the hotspot below ends in
		// 10:99:99, not 10:00:03, so it must be rejected.
		PrefsUtil.setCameraDeviceMac(app, CAMERA_MAC);
		ActivityController<GosLinkThreeActivity> controller = Robolectric.buildActivity(GosLinkThreeActivity.class).setup();
		Activity three = controller.get();
		// Still on Home-5G from setUp, so next is disabled and the join tip shows.
		assertFalse(three.findViewById(R.id.link_three_btnNext).isEnabled());
		assertEquals(app.getString(R.string.link_wifi_tip_2), ((TextView) three.findViewById(R.id.link_three_wifi_tip)).getText().toString());
		joinWifi("HLB-FFFF", "5C:CF:7F:10:99:99");  // a hotspot of another camera
		controller.pause().resume();
		assertFalse(three.findViewById(R.id.link_three_btnNext).isEnabled());
		assertEquals(app.getString(R.string.scan_wifimac_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCameraOnTheLanEndsTheSetUp() throws Exception
	{
		// With no camera listed, the LAN search finds nothing and the countdown must end with the
		// not-found toast.
		System.clearProperty(IpCamManager.CAMERAS_PROPERTY);
		Activity countdown = countdown();
		runUntil(countdown::isFinishing);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.addc4_msg_dev_not_found)));
	}

	@Test
	public void radarNotFoundOverBleEndsTheSetUp() throws Exception
	{
		// The radar ignores scans from here on; the camera is still found, and no GATT link may be
		// opened.
		radarOn = false;
		Activity countdown = countdown();
		runUntil(countdown::isFinishing);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.main_binddevice_tip5)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.addc4_msg_dev_not_found)));  // the camera was found
		assertTrue(shadowOf(radar).getBluetoothGatts().isEmpty());
	}

	@Test
	public void moduleNotReachedShowsTheFailedTip() throws Exception
	{
		// With no module MAC the module cannot be reached: a timeout toast, the failure text in
		// the timer and no binding.
		System.clearProperty("gizwits.module.mac");
		Activity countdown = countdown();
		runUntil(countdown::isFinishing);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.giz_config_timeout)));
		assertEquals(app.getString(R.string.join_device_false), ((TextView) countdown.findViewById(R.id.tvTimer)).getText().toString());
		assertFalse(PrefsUtil.isBindDevice(app));
	}

	@Test
	public void bluetoothOffShowsTheDialog() throws Exception
	{
		// With Bluetooth off, the countdown screen first shows a dialog; its positive button ends
		// the screen before the timer ever writes text.
		shadowOf(adapter).setEnabled(false);
		Activity countdown = countdown();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.main_ble_tip), ((TextView) dialog.findViewById(R.id.my_dialog_title)).getText().toString());
		dialog.findViewById(R.id.my_dialog_positive).performClick();
		runUntil(countdown::isFinishing);
		assertEquals("", ((TextView) countdown.findViewById(R.id.tvTimer)).getText().toString());  // the set-up never started
	}

	@Test
	@Config(shadows = LineMainActivityTest.OneRequestAtATimeGatt.class)
	public void radarGetsTheMatchCommandAfterTheNotifySetUpIsAnswered()
	{
		// Start id 1 makes the service begin its LE scan, which connectRadar answers; with the
		// OneRequestAtATimeGatt shadow the match bytes must still end up as the latest write.
		bleService.startCommand(0, 1);
		assertArrayEquals(MATCH, shadowOf(connectRadar()).getLatestWrittenBytes());
	}

	@Test
	public void radarIsSearchedForAgainWhenTheScreenUnbindsFromTheRunningService()
	{
		bleService.startCommand(0, 1);
		connectRadar();
		// Unbinding while the service still runs must make it scan again; idling lets that scan
		// begin, and the second connectRadar answers it, so the radar has two GATT objects.
		bleService.get().onUnbind(null);
		ShadowLooper.idleMainLooper();
		connectRadar();
		assertEquals(2, shadowOf(radar).getBluetoothGatts().size());
	}

	@Test
	public void destroyedServiceLeavesNoScanNorLink()
	{
		bleService.startCommand(0, 1);
		// Destroying the started service must remove its LE scan callback.
		bleService.destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// A new controller replaces the destroyed one, with start id 2, and is kept in the field
		// so connectRadar and the next destroy use it.
		bleService = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 2);
		BluetoothGatt gatt = connectRadar();
		bleService.destroy();
		// Destroying a service that holds a link must close the GATT too.
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void wifiScannerReportsTheDeviceHotspots() throws Exception
	{
		ScanResult hotspot = new ScanResult();
		hotspot.SSID = "HLB-A1B2";
		// One scan result whose SSID looks like a device hotspot is all the scanner needs to
		// report.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(hotspot));
		List<Integer> got = new ArrayList<>();
		// The handler is on the main looper, so messages arrive only when the wait loop idles it.
		WifiScanner.getInstance().start(app, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				got.add(msg.what);
			}
		});
		try
		{
			TestServer.waitFor(() -> {
				ShadowLooper.idleMainLooper();
				return !got.isEmpty();
			});
		}
		finally
		{
			// stop() sits in finally so the singleton scanner does not keep running into the next
			// test when the wait times out.
			WifiScanner.getInstance().stop();
		}
		// Only the first message's what is checked; any later messages are ignored.
		assertEquals(999, (int) got.get(0));
	}

	/** The started service's scan finds the bound radar, which accepts the link and offers its service. */
	private BluetoothGatt connectRadar()
	{
		// The stored BLE MAC is written before the scan result arrives, so it is already in place
		// when the service sees the device.
		PrefsUtil.setRadarBleDeviceMac(app, RADAR_BLE);
		// The handlers are a singleton, so a set-up screen from an earlier test could still be
		// registered as the listener.
		AirlinkHandlers.getInstance(app).setConfigHandler(null);  // no set-up screen of an earlier test listens
		// getSingleLeScanCallback expects exactly one running scan, the one the started service
		// began.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(radar, -40, new byte[0]);
		ShadowLooper.idleMainLooper();
		List<BluetoothGatt> gatts = shadowOf(radar).getBluetoothGatts();
		// The newest GATT is the one this scan opened; older ones belong to earlier links in the
		// same test.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// The service is made discoverable before connect() so that discovery after the connection
		// finds the UART characteristics.
		shadowOf(gatt).addDiscoverableService(uartService());
		gatt.connect();
		ShadowLooper.idleMainLooper();
		return gatt;
	}

	/** The countdown screen as the hotspot step opens it, logged in, after a scan and the home Wi-Fi choice. */
	private Activity countdown() throws Exception
	{
		String phone = MineFragmentTest.newPhone();
		// Logs in directly on TestServer and writes the prefs the earlier screens would have
		// written, so the countdown screen starts as if reached through the flow.
		TestServer.register(phone, "abc123");
		JSONObject data = TestServer.post("Login", "username", phone, "password", "abc123").getJSONObject("data");
		PrefsUtil.setMemberId(app, data.getInt("id"));
		PrefsUtil.setClientKey(app, data.getString("clientKey"));
		PrefsUtil.setCameraDeviceMac(app, CAMERA_MAC);
		PrefsUtil.setRadarBleDeviceMac(app, RADAR_BLE);
		PrefsUtil.prefs(app).edit().putString("workSSID", "Home-5G").putString("workSSIDPsw", "home-pass").commit();
		// The phone is on the camera's hotspot, as the hotspot step requires before it opens the
		// countdown.
		joinWifi("HLB-A1B2", CAMERA_MAC);
		return Robolectric.buildActivity(GosAirlinkConfigCountdownActivity.class).setup().get();
	}

	private static ActivityController<? extends Activity> started(Activity from) throws ClassNotFoundException
	{
		// getNextStartedActivity removes the intent it returns; the class is loaded by name so
		// that any screen can be built with its own extras.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	private void joinWifi(String ssid, String bssid)
	{
		// Replaces the connection info WifiManager reports; a screen sees the change only when it
		// next reads it, for example on resume.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private WifiConfiguration lastConfiguredNetwork()
	{
		List<WifiConfiguration> networks = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		// The newest configured network is last in the list; an empty list throws.
		return networks.get(networks.size() - 1);
	}

	/**
	 * Runs the main looper (and its clock) until done holds, playing the system and the radar: a
	 * started BluetoothLeService gets its start command; the radar (when on) answers LE scans and
	 * accepts GATT connections, offering the Nordic UART service.
	 */
	private void runUntil(BooleanSupplier done) throws InterruptedException
	{
		// The limit is 30 s of wall-clock time. Each pass sleeps 5 ms for background threads and
		// advances the main looper's clock by 100 ms, so timed steps in the app run about 20 times
		// faster than real time.
		long end = System.currentTimeMillis() + 30000;
		int starts = 0;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent service = shadowOf(app).getNextStartedService();
			// Robolectric lists the screen's bindService among the started services too: start once per bind + start pair
			if (service != null && BluetoothLeService.class.getName().equals(service.getComponent().getClassName()) && ++starts % 2 == 0)
			{
				// starts counts both entries of each pair, so starts / 2 gives start ids 1, 2 and
				// so on: the id is 1 after starts 1 and 2 and 2 after starts 3 and 4.
				bleService.startCommand(0, starts / 2);
			}
			// With the radar off, scans and connections go unanswered, as
			// radarNotFoundOverBleEndsTheSetUp needs.
			if (!radarOn)
			{
				continue;
			}
			// The callbacks are copied first because a callback may stop its scan and change the
			// shadow's list while the loop runs.
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			{
				scan.onLeScan(radar, -40, new byte[0]);
			}
			for (BluetoothGatt gatt : shadowOf(radar).getBluetoothGatts())
			{
				// Only GATTs that are neither connected nor closed are answered, so each link is
				// connected once and closed ones stay closed.
				if (!shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed())
				{
					shadowOf(gatt).addDiscoverableService(uartService());
					gatt.connect();
				}
			}
		}
	}

	private static BluetoothGattService uartService()
	{
		// One primary service with a notify characteristic and a write characteristic. The 2902
		// descriptor on the notify characteristic is the standard client characteristic
		// configuration descriptor that a client writes to turn on notifications.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		notify.setValue(new byte[] {0x01});
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		return service;
	}
}
