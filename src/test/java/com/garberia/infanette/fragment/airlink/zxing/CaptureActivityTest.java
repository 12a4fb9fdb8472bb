/*
 * Binds a device by QR code using Robolectric's camera, ZXing's real decoder and TestServer.
 * open() plays the system creating the preview surface, which opens the camera. scanUntil then
 * draws a QR code into a raw preview frame and feeds it to the camera's preview callback until a
 * condition holds. The tests follow the scanner into the binding screen and check what the server
 * and PrefsUtil hold afterwards. They also cover bad or unknown codes, a device already bound to
 * another member, and the light, cancel and back buttons.
 */
package com.garberia.infanette.fragment.airlink.zxing;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.fragment.mine.MineFragmentTest;
import com.garberia.infanette.fragment.mine.MyDeviceActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a device by its QR code through Robolectric's camera, the real decoder and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest
{
	static final String DEVICE = "HLB20250001", MAC = "5C:CF:7F:30:00:01";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void server()
	{
		TestServer.start();
	}

	@After
	public void unbind()
	{
		// Only a test that logged in has a client key; unbinding then frees the device code for
		// later tests.
		if (PrefsUtil.getClientKey(app) != null)
		{
			TestServer.post("DeviceUnbind", "dataJson", TestServer.session(app));
		}
	}

	@Test
	public void scanConfirmBindsDeviceAndReturnsToMain() throws Exception
	{
		MainActivity main = MineFragmentTest.logIn(MineFragmentTest.newPhone(), false, null, false).get();
		// Clears the screens the main activity started on its own, so the next started activity is
		// the scanner.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.main_right).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scan_).performClick();
		// Built from the intent the menu item started, then its surface is created so the camera
		// is open before any frame arrives.
		CaptureActivity capture = open(Robolectric.buildActivity(CaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());

		// A URL-style code, with the device code after '?', must still reach the binding screen.
		BundlingActivity bind = scanToBindScreen(capture, "http://infanette.example/d?" + DEVICE);
		// The binding screen shows the radar's Wi-Fi MAC between two tip strings.
		assertEquals(app.getString(R.string.main_binddevice_tip2) + "mac:" + MAC + app.getString(R.string.main_binddevice_tip3),
				((TextView) bind.findViewById(R.id.bundling_id)).getText().toString());
		bind.findViewById(R.id.bundling_confirm).performClick();
		waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
		// The success screen is built and run through setup before the test waits for the scanner
		// to finish.
		Robolectric.buildActivity(BundlingSuceedActivity.class, shadowOf(bind).getNextStartedActivity()).setup();
		waitFor(capture::isFinishing);
		assertTrue(bind.isFinishing());
		assertFalse(main.isFinishing());

		JSONObject device = TestServer.post("GetDeviceMacBindingParameter", "deviceCode", DEVICE).getJSONObject("data");
		// The member's MAC on the server and every value the binding stores in prefs must match
		// the server's parameters for DEVICE.
		assertEquals(MAC, TestServer.post("GetMemberInfo", "dataJson", TestServer.session(app)).getJSONObject("info").getString("mac"));
		assertTrue(PrefsUtil.isBindDevice(app));
		assertEquals(device.getString("carmera_device_did"), PrefsUtil.getDeviceCamDid(app));
		assertEquals(MAC, PrefsUtil.getRadarWifiDeviceMac(app));
		assertEquals(device.getString("radar_bluetooth_mac"), PrefsUtil.getRadarBleDeviceMac(app));
		// home: "+" now only says a device is bound; Mine: "My device" opens
		main.findViewById(R.id.main_right).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scan_).performClick();
		assertEquals(app.getString(R.string.main_unbinddevice_tip), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.my_device).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MyDeviceActivity.class.getName(), next.getComponent().getClassName());
		// it shows the bound device's code at once, before any home refresh
		MyDeviceActivity myDevice = Robolectric.buildActivity(MyDeviceActivity.class, next).setup().get();
		assertEquals(DEVICE, ((TextView) myDevice.findViewById(R.id.devici_id)).getText().toString());
	}

	@Test
	public void codeWithoutHlbShowsScanErrorAndScanningGoesOn() throws Exception
	{
		CaptureActivity capture = openScanner();
		// The same bad code is scanned twice with the toast reset in between, so the second toast
		// proves the scanner kept decoding after the first error.
		scanUntil(capture, "HELLO-123", () -> app.getString(R.string.scan_error).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		scanUntil(capture, "HELLO-123", () -> app.getString(R.string.scan_error).equals(ShadowToast.getTextOfLatestToast()));
		// Neither scan may start another screen.
		assertNull(shadowOf(capture).getNextStartedActivity());
	}

	@Test
	public void unknownDeviceCodeShowsServerMessage() throws Exception
	{
		CaptureActivity capture = openScanner();
		// The code has the device prefix but the server has no such device; its message is shown
		// as a toast and nothing is started.
		scanUntil(capture, "HLB99990000", () -> "设备不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(capture).getNextStartedActivity());
	}

	@Test
	public void bindingRefusedShowsServerMessageAndClosesBindScreen() throws Exception
	{
		// A first member binds the device, then a second logs in and tries. The finally unbinds
		// the first member, because unbind() only sees the session left in the prefs.
		JSONObject other = logIn();
		// Adds the mac field to the session JSON by replacing its closing brace.
		assertEquals(0, TestServer.post("DeviceBinding", "dataJson", TestServer.session(app).replace("}", ",\"mac\":\"" + MAC + "\"}")).getInt("ret"));
		try
		{
			logIn();
			BundlingActivity bind = scanToBindScreen(openScanner(), DEVICE);
			bind.findViewById(R.id.bundling_confirm).performClick();
			waitFor(() -> "设备已被其他账号绑定".equals(ShadowToast.getTextOfLatestToast()));
			waitFor(bind::isFinishing);
			assertFalse(PrefsUtil.isBindDevice(app));
		}
		finally
		{
			TestServer.post("DeviceUnbind", "dataJson", "{\"member_id\":" + other.getInt("id") + ",\"client_key\":\"" + other.getString("clientKey") + "\"}");
		}
	}

	@Test
	public void lightCancelAndBackButtons() throws Exception
	{
		CaptureActivity capture = openScanner();
		Camera camera = camera(capture);
		// The light button toggles the camera's flash between torch and off.
		capture.findViewById(R.id.iv_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		capture.findViewById(R.id.iv_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		// Cancel and the return arrow must each close the scanner.
		capture.findViewById(R.id.btn_cancel).performClick();
		assertTrue(capture.isFinishing());
		CaptureActivity again = openScanner();
		again.findViewById(R.id.iv_return).performClick();
		assertTrue(again.isFinishing());
	}

	/** A member registered and logged in on the stand-in, its session stored as the app's login does. */
	private JSONObject logIn() throws Exception
	{
		String phone = MineFragmentTest.newPhone();
		TestServer.register(phone, "abc123");
		JSONObject data = TestServer.post("Login", "username", phone, "password", "abc123").getJSONObject("data");
		PrefsUtil.setMemberId(app, data.getInt("id"));
		PrefsUtil.setClientKey(app, data.getString("clientKey"));
		return data;
	}

	/** The scanner as the home "+" opens it, opened. */
	private CaptureActivity openScanner()
	{
		// The isMain extra marks the scanner as opened from the home "+" menu.
		Intent intent = new Intent(app, CaptureActivity.class).putExtra("isMain", true);
		return open(Robolectric.buildActivity(CaptureActivity.class, intent).setup().get());
	}

	/** The system creates the preview surface: the camera opens. */
	private static CaptureActivity open(CaptureActivity capture)
	{
		// Every registered callback gets surfaceCreated; they are copied to an array first in case
		// a callback changes the holder's list.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
		{
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	private BundlingActivity scanToBindScreen(CaptureActivity capture, String code) throws Exception
	{
		scanUntil(capture, code, () -> shadowOf(capture).peekNextStartedActivity() != null);
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(BundlingActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BundlingActivity.class, next).setup().get();
	}

	private static Camera camera(CaptureActivity capture)
	{
		// Reads the camera through the CameraManager's private field by reflection; the scanner
		// exposes no getter for it.
		return ReflectionHelpers.getField(capture.getCameraManager(), "camera");
	}

	/** The camera keeps giving preview frames that show a QR code holding text, until done holds. */
	private static void scanUntil(CaptureActivity capture, String text, java.util.function.BooleanSupplier done) throws Exception
	{
		// The frame takes width*height luminance bytes plus half as many chroma bytes; a 640x480
		// preview gives 307200 + 153600 = 460800 bytes.
		Camera.Size size = camera(capture).getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All 0xFF makes a white image; only the QR's dark modules are set to 0, in the luminance
		// plane.
		Arrays.fill(frame, (byte) 0xFF);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
		// The 160x160 code is centred: for a 640x480 preview its top-left corner is at (240, 160).
		int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++)
		{
			for (int x = 0; x < qr.getWidth(); x++)
			{
				if (qr.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
			}
		}
		// The same frame is delivered again on every poll until done holds, so a frame the decoder
		// skipped is simply offered again.
		waitFor(() -> {
			shadowOf(camera(capture)).invokePreviewCallback(frame);
			return done.getAsBoolean();
		});
	}
}
