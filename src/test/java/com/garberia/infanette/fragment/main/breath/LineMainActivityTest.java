/*
 * Drives the breathing-wave screen end to end under Robolectric. A radar is faked through the
 * Bluetooth shadows, Robolectric's controllers build the screen and its LineBLeService, and the
 * main looper's clock is moved by hand so scan windows, delays and GATT answers happen when a test
 * says. ShadowWaveSurface stands in for the surfaces the waves are drawn on and keeps the last
 * frame's text and wave lines for the assertions. LineBLeService.connectionState and
 * LineMainActivity.columnCount are statics shared with the code under test, so setUp resets them,
 * and startScreen must run before any advertise call.
 */
package com.garberia.infanette.fragment.main.breath;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.ble.BleUuids;
import com.garberia.infanette.fragment.main.breath.util.ble.BleConfig;
import com.garberia.infanette.fragment.main.breath.util.ble.LineBLeService;
import com.garberia.infanette.fragment.main.breath.util.ble2.DeviceInfo;
import com.garberia.infanette.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The breathing-wave screen against Robolectric's Bluetooth standing in for the radar "HPM_RADAR".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LineMainActivityTest.ShadowWaveSurface.class)
public class LineMainActivityTest {

	/** Robolectric's SurfaceView gives no canvas; this one gives a canvas of the view's size and keeps what the last frame drew. */
	@Implements(SurfaceView.class)
	public static class ShadowWaveSurface extends ShadowSurfaceView {
		@RealObject
		SurfaceView view;
		/**
		 * Text drawn in the most recent frame, in drawing order; lockCanvas empties it, so a test
		 * only ever sees the last frame.
		 */
		final List<String> texts = new ArrayList<>();
		int waveLines;
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				texts.clear();
				waveLines = 0;
				// Bitmap.createBitmap rejects a zero width or height, so the view must be laid out
				// before the screen draws a frame; each frame gets a fresh canvas, so nothing
				// carries over.
				return new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
					@Override
					public void drawText(String text, float x, float y, Paint paint) {
						texts.add(text);
					}

					@Override
					public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
						// Lines are counted, not drawn, and only those painted exactly #5da258, so
						// lines in any other colour never add to waveLines.
						if (paint.getColor() == Color.parseColor("#5da258")) {
							waveLines++;
						}
					}
				};
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Like the phone's stack: one GATT request at a time, each answered later; a request made meanwhile is refused. */
	@Implements(BluetoothGatt.class)
	public static class OneRequestAtATimeGatt extends ShadowBluetoothGatt {
		private boolean busy;

		/**
		 * Accepts a request only when none is pending. The answer is posted to the main looper and
		 * runs on its next idle, after the caller has returned; a second request before then gets
		 * false and is never performed.
		 */
		private boolean take(Runnable answer) {
			if (busy) {
				return false;
			}
			busy = true;
			new Handler(Looper.getMainLooper()).post(() -> {
				// Cleared before the answer runs, so a request made from inside the resulting
				// callback is accepted.
				busy = false;
				answer.run();
			});
			return true;
		}

		@Implementation
		protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
			return take(() -> super.writeDescriptor(descriptor));
		}

		@Implementation
		protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
			return take(() -> super.readCharacteristic(characteristic));
		}

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			return take(() -> super.writeCharacteristic(characteristic));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothGattCharacteristic notifyCharacteristic;
	private LineMainActivity screen;

	@Before
	public void setUp() {
		// Both statics outlive a test; columnCount must start at 0 so startScreen waits for this
		// test's screen to draw its grids.
		LineBLeService.connectionState = 1;
		LineMainActivity.columnCount = 0;
		// With Bluetooth LE present and the adapter on, the screen goes straight to searching;
		// bluetoothOffShowsTheTip switches the adapter off to take the other path.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.finish();
		}
	}

	/** A radar advertising as HPM_RADAR whose GATT holds the Nordic UART service. */
	private BluetoothDevice radar(String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("HPM_RADAR");
		// Runs when the screen opens a GATT connection to this device, so notifyCharacteristic
		// always belongs to the radar connected most recently.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConfig.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BleConfig.NOTIFY_UUID),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			notifyCharacteristic.setValue(new byte[]{0x01}); // a device answers a read
			notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleConfig.CLIENT_CONFIG_UUID), BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notifyCharacteristic);
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleConfig.WRITE_UUID),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			// Discovery reports the registered service, and allowCharacteristicNotification lets
			// the screen switch notifications on for this characteristic.
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
		});
		return device;
	}

	/** Opens the screen; the system's part (create, bind and start the service it asks for) is played by Robolectric's controllers. */
	private void startScreen() throws InterruptedException {
		ServiceController<LineBLeService> service = Robolectric.buildService(LineBLeService.class).create();
		// The screen's bindService is answered with this instance's binder, so the screen talks to
		// the service created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LineBLeService.class), service.get().onBind(null));
		screen = Robolectric.buildActivity(LineMainActivity.class).setup().get();
		while (LineMainActivity.columnCount == 0) { // the screen's own 100 ms timer polls the link state and draws the empty grids
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The service is not started at once; two more seconds of looper time let the screen's
		// delayed start happen, which the next line checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LineBLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric only records startService; this plays the system's part by calling
		// onStartCommand with flags 0 and start id 1.
		service.startCommand(0, 1);
	}

	private void advertise(BluetoothDevice device, int rssi) {
		// Hands the device to the one LE scan callback the screen registered, with an empty scan
		// record, so a scan must be running.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static ShadowWaveSurface surface(View view) {
		return Shadow.extract(view);
	}

	@Test
	public void bluetoothOffShowsTheTip() {
		shadowOf(adapter).setEnabled(false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LineBLeService.class),
				Robolectric.buildService(LineBLeService.class).create().get().onBind(null));
		screen = Robolectric.buildActivity(LineMainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.line_tip_main_ble_3), ((TextView) dialog.findViewById(R.id.tip_dialog_title)).getText().toString());
		dialog.findViewById(R.id.tip_dialog_ok).performClick();
		assertFalse(dialog.isShowing());
		// OK asks the system to turn Bluetooth on; once it is on, the search starts
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(adapter).setEnabled(true);
		// The adapter is switched on before the result arrives, as the system would have done it.
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
		idle(2000);
		assertEquals(LineBLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void leavingWithinTwoSecondsStartsNoService() {
		// No binder is registered here, and back is pressed before two seconds pass, so neither a
		// start nor a bind may be recorded.
		screen = Robolectric.buildActivity(LineMainActivity.class).setup().get();
		screen.findViewById(R.id.title_ib_left).performClick();
		idle(2000);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void oneRadarFoundIsConnectedAtOnceAndBothWavesAreDrawn() throws Exception {
		BluetoothDevice radar = radar("00:11:22:33:44:01");
		startScreen();
		// Before any data the first surface shows only the placeholder and the unit label.
		assertEquals(Arrays.asList("--", "次/分"), surface(screen.findViewById(R.id.sv)).texts);
		// Columns are 5 px apart with 5 px held back: a 405 px wide surface gives (405 - 5) / 5 =
		// 80 columns, and integer division drops any remainder.
		assertEquals((screen.findViewById(R.id.sv).getWidth() - 5) / 5, LineMainActivity.columnCount);
		advertise(radar, -50);
		// Five seconds of looper time end the search; with exactly one radar found, no choice
		// dialog stays open and the screen connects by itself.
		idle(5000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		BluetoothGatt gatt = shadowOf(radar).getBluetoothGatts().get(0);
		shadowOf(radar).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(10);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				notifyCharacteristic.getDescriptor(UUID.fromString(BleConfig.CLIENT_CONFIG_UUID)).getValue());
		// The last write is the screen's command to the radar; it differs from
		// BleUuids.MATCH_COMMAND at index 7, and the next line checks that array is left
		// unchanged.
		assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0x03, 0x05, 0x01, 0x00, 0x0D, (byte) 0xC0}, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(0x0A, BleUuids.MATCH_COMMAND[7]); // the shared command keeps its bytes for the Wi-Fi set-up

		// One 20-byte notification: the first ten bytes feed the first wave and the last ten the
		// second.
		byte[] frame = new byte[20];
		for (int i = 0; i < 20; i++) {
			frame[i] = (byte) (i * 10); // samples 0..90 for the first wave, 100..190 for the second
		}
		notifyCharacteristic.setValue(frame);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
		idle(10);
		assertEquals(2, LineBLeService.connectionState);
		// Each surface shows the last sample of its half; byte 19 holds (byte) 190, which is -66
		// when signed, yet 190.0 is shown, so the samples are read unsigned.
		assertEquals(Arrays.asList("90.0", "次/分"), surface(screen.findViewById(R.id.sv)).texts);
		assertEquals(Arrays.asList("190.0", "次/分"), surface(screen.findViewById(R.id.sv1)).texts);
		// Ten wave-coloured lines in the last frame for the ten samples of the second half.
		assertEquals(10, surface(screen.findViewById(R.id.sv1)).waveLines);
		assertFalse(shadowOf(app).getBroadcastIntents().isEmpty());
		for (Intent sent : shadowOf(app).getBroadcastIntents()) { // the readings stay inside the app
			assertEquals(app.getPackageName(), sent.getPackage());
		}
	}

	@Test
	@Config(shadows = OneRequestAtATimeGatt.class)
	public void matchCommandGoesOutAfterTheNotifySetUpIsAnswered() throws Exception {
		// Same flow as the test above, but the GATT shadow refuses any request made while another
		// is unanswered.
		BluetoothDevice radar = radar("00:11:22:33:44:05");
		startScreen();
		advertise(radar, -50);
		idle(5000);
		BluetoothGatt gatt = shadowOf(radar).getBluetoothGatts().get(0);
		shadowOf(radar).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(10);
		// A command written before the descriptor write was answered would be refused and leave no
		// written bytes, so seeing the command shows the screen waited for that answer.
		assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0x03, 0x05, 0x01, 0x00, 0x0D, (byte) 0xC0}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void severalRadarsAreListedBySignalAndTheChosenOneIsConnected() throws Exception {
		BluetoothDevice far = radar("00:11:22:33:44:02");
		BluetoothDevice near = radar("00:11:22:33:44:03");
		startScreen();
		advertise(far, -80);
		advertise(near, -40);
		idle(5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.ble_dialog_list);
		// Strongest signal first: -40 comes before -80, although the far radar was advertised
		// first.
		assertEquals(near, ((DeviceInfo) list.getAdapter().getItem(0)).getDevice());
		// Position 1 is the weaker radar; picking it shows that the choice, not the list order,
		// decides which radar is connected.
		list.performItemClick(null, 1, 0);
		idle(100);
		Button ok = (Button) dialog.findViewById(R.id.ble_dialog_button);
		assertEquals("确定", ok.getText().toString());
		ok.performClick();
		// Only the chosen radar gets a GATT connection, and its address is kept in
		// AppUtil.selectedDeviceAddress.
		assertEquals(far.getAddress(), AppUtil.selectedDeviceAddress);
		assertEquals(1, shadowOf(far).getBluetoothGatts().size());
		assertTrue(shadowOf(near).getBluetoothGatts().isEmpty());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noneFoundShowsTheErrorAndSearchAgainScansAgain() throws Exception {
		startScreen();
		idle(5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ble_dialog_message).getVisibility());
		Button button = (Button) dialog.findViewById(R.id.ble_dialog_button);
		assertEquals("重新搜索", button.getText().toString());
		// The radar can be made after the click because its GATT set-up only runs when the screen
		// connects.
		button.performClick();
		BluetoothDevice radar = radar("00:11:22:33:44:04");
		advertise(radar, -60);
		idle(5000);
		// The new scan found the radar and, as the only one, connected to it.
		assertEquals(1, shadowOf(radar).getBluetoothGatts().size());
	}

	@Test
	public void backStopsTheServiceAndClosesTheDialog() throws Exception {
		startScreen();
		Dialog dialog = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.title_ib_left).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(dialog.isShowing());
		// Leaving both stops the started service and unbinds the one connection made by
		// startScreen.
		assertEquals(LineBLeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
