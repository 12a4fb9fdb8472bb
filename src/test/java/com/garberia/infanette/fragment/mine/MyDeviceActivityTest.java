/*
 * Drives MyDeviceActivity from the Mine tab for an account whose device was bound before login,
 * unbinds it through the confirm dialog, and checks that prefs and the server's member info lose
 * the device. It then repeats the unbind on a new screen when nothing is bound; the server
 * refuses, the fail tip and toast appear and the screen stays open. The account comes from
 * MineFragmentTest.logIn with a MAC to bind.
 */
package com.garberia.infanette.fragment.mine;

import android.content.Context;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** My device shows the bound device and unbinds it; a refused unbind shows the fail tip. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest
{
	@Test
	public void showsDeviceThenUnbindsAndRefusalShowsFailTip() throws Exception
	{
		String mac = "5C:CF:7F:30:00:01";
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = MineFragmentTest.logIn(MineFragmentTest.newPhone(), false, mac, false).get();
		// The binding is made on the server before login, so the app learns it from member info;
		// waiting on isBindDevice lets that reply land.
		waitFor(() -> PrefsUtil.isBindDevice(app));
		PrefsUtil.setDeviceId(app, "HLB20250001"); // as the home refresh (GetLatestNews) stores it
		// A camera id is stored here so the test can check that the unbind clears it.
		PrefsUtil.setDeviceCamDid(app, "did");
		// Drops the intents started during login, so the next one read is the device screen.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.my_device).performClick();
		MyDeviceActivity device = Robolectric.buildActivity(MyDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("HLB20250001", ((TextView) device.findViewById(R.id.devici_id)).getText().toString());
		assertEquals(mac, ((TextView) device.findViewById(R.id.mac_path)).getText().toString());

		// unbdind first asks for confirmation; the positive button sends the unbind.
		device.findViewById(R.id.unbdind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_positive).performClick();
		waitFor(device::isFinishing);
		// ProgressDialogHelper.instance is the last progress dialog shown, and its title reports
		// the result.
		assertEquals("操作成功", ((TextView) ProgressDialogHelper.instance.findViewById(R.id.dialog_text_title)).getText().toString());
		assertFalse(PrefsUtil.isBindDevice(app));
		assertEquals("", PrefsUtil.getRadarWifiDeviceMac(app));
		assertEquals("", PrefsUtil.getDeviceCamDid(app));
		// The server's member info must also show an empty mac.
		assertEquals("", TestServer.post("GetMemberInfo", "dataJson", TestServer.session(app)).getJSONObject("info").getString("mac"));

		// the server refuses: nothing is bound any more
		MyDeviceActivity again = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
		// Built with no intent after the unbind, so nothing is bound any more and the server
		// refuses.
		again.findViewById(R.id.unbdind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_positive).performClick();
		waitFor(() -> "未绑定设备".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("操作失败", ((TextView) ProgressDialogHelper.instance.findViewById(R.id.dialog_text_title)).getText().toString());
		assertFalse(again.isFinishing());
	}
}
