/*
 * Robolectric tests that drive the Mine tab of MainActivity against TestServer, each on a new
 * account created by logIn. logIn registers the phone, can expire the service date, posts the
 * family profile (with an uploaded avatar if asked) and can bind a device, all before logging in
 * through UserLoginActivity. It then builds MainActivity from the intent the login screen started.
 * Replies arrive asynchronously, so tests wait on a condition with waitFor before reading views,
 * PrefsUtil or the local FamilyIfcImpl record. logIn and newPhone are also used by
 * MyDeviceActivityTest.
 */
package com.garberia.infanette.fragment.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.mine.vip.MyOderActivity;
import com.garberia.infanette.omeview.TipsDialog;
import com.garberia.infanette.user.UserLoginActivity;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.wheel.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab's jobs through MainActivity and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest
{
	/**
	 * Every account logIn creates gets this password; it is used both to register and for the
	 * direct Login call that fetches id and clientKey.
	 */
	static final String PASSWORD = "abc12345";

	/**
	 * A new account on the stand-in (boy "小宝", born 2025-03-05; avatar, bound device and a past service date
	 * optional), logged in through the login screen; returns the main screen it opens, set up.
	 */
	public static ActivityController<MainActivity> logIn(String phone, boolean avatar, String bindMac, boolean expired) throws Exception
	{
		// The account has to exist first, because the later expire, login, SetFamily and
		// DeviceBinding calls all refer to it.
		TestServer.register(phone, PASSWORD);
		if (expired)
		{
			// Posted before any login, so the first member info the app reads already carries a
			// past service date; expiredServiceDateShowsTips relies on this.
			TestServer.post("_stub/expire", "phone", phone);
		}
		// This direct login only fetches the id and clientKey that sign SetFamily and
		// DeviceBinding; it must come before the screen login, since loginElsewhereLogsOut shows
		// that a later Login ends the earlier session.
		JSONObject data = TestServer.post("Login", "username", phone, "password", PASSWORD).getJSONObject("data");
		Object id = data.get("id");
		String key = data.getString("clientKey");
		setFamily(id, key, avatar);
		if (bindMac != null)
		{
			// The binding JSON is built by concatenation: id goes in unquoted, as the number the
			// Login reply holds, while key and mac are quoted strings.
			TestServer.post("DeviceBinding", "dataJson", "{\"member_id\":" + id + ",\"client_key\":\"" + key + "\",\"mac\":\"" + bindMac + "\"}");
		}
		// setup() creates, starts and resumes the login screen, so its views exist before the
		// fields are filled.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		// The login reply is asynchronous; the screen finishes once it has started the next
		// screen.
		waitFor(login::isFinishing);
		// The intent the login screen started is replayed into a MainActivity controller, which
		// callers use to pause, resume or destroy it; the family was always set above, so login
		// leads here.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** Sets the member's family on the stand-in (boy "小宝", born 2025-03-05), with a newly uploaded avatar if asked. */
	static void setFamily(Object id, String key, boolean avatar) throws Exception
	{
		// Stays empty when no avatar is asked for, so the family JSON then carries an empty avatar
		// name.
		String name = "";
		if (avatar)
		{
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// A blank 40x40 bitmap compressed to JPEG at quality 90 gives real image bytes;
			// NO_WRAP keeps line breaks out of the Base64 form field.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			// The server names the stored photo, and SetFamily links that name as the avatar.
			name = TestServer.post("UploadPhoto", "memberId", id, "clientKey", key, "photoStream",
					Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)).getJSONObject("data").getString("name");
		}
		// Gender 1 is what the Mine tab shows as a boy, as
		// profileCardShowsFamilyAndDownloadedAvatar checks with mine_boy.
		TestServer.post("SetFamily", "memberId", id, "clientKey", key, "infoJson",
				"{\"name\":\"小宝\",\"gender\":1,\"birthday\":\"2025-03-05\",\"avatar\":\"" + name + "\"}");
	}

	public static String newPhone()
	{
		// Eight random digits, zero-padded after 139, give an 11-digit number for a new account;
		// for example 0.0123 * 1e8 = 1230000 formats as 01230000.
		return "139" + String.format("%08d", (long) (Math.random() * 1e8));
	}

	/** The tips dialog shown over owner (not one a leftover screen of an earlier test shows late). */
	static TipsDialog shownTips(Activity owner)
	{
		// ShadowDialog keeps every dialog shown so far, so the list is filtered by type,
		// visibility and owner.
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			// A dialog's context wraps the activity in a themed context, so the owner is compared
			// through getBaseContext; a TipsDialog over a leftover activity is passed over.
			if (d instanceof TipsDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == owner) return (TipsDialog) d;
		}
		// Null when no tips dialog is up over owner; tests wait for non-null, or check for null
		// once the dialog should be gone.
		return null;
	}

	static Activity open(Activity from, int rowId)
	{
		// The row click must start an activity; getNextStartedActivity consumes that intent, and a
		// row that starts nothing leaves next null.
		from.findViewById(rowId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		try
		{
			// The started class is looked up by name and built with the same intent, so its extras
			// reach the new screen; asSubclass throws if the class is not an Activity.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception is rethrown unchecked, so open needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	static boolean toastIs(String text)
	{
		// The constant text is the receiver, so when no toast has been shown (null) the result is
		// false instead of an exception.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileCardShowsFamilyAndDownloadedAvatar() throws Exception
	{
		// An avatar is uploaded but never stored on the phone, so the tab has to download it.
		ActivityController<MainActivity> controller = logIn(newPhone(), true, null, false);
		MainActivity main = controller.get();
		// A filled birthday line shows that the member-info reply has reached the card before its
		// fields are read.
		waitFor(() -> ((TextView) main.findViewById(R.id.mine_brithday)).getText().length() > 0);
		assertEquals("小宝", ((TextView) main.findViewById(R.id.username_mine)).getText().toString());
		assertEquals("2025年03月05日出生", ((TextView) main.findViewById(R.id.mine_brithday)).getText().toString());
		assertTrue(main.findViewById(R.id.mine_boy).isShown());
		// the avatar is not on the phone: downloaded from the stand-in, then shown
		ImageView head = (ImageView) main.findViewById(R.id.head_image);
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
		// changed on another phone, then back to the app: shown once downloaded, with no later member-info reply
		Bitmap old = ((BitmapDrawable) head.getDrawable()).getBitmap();
		// The same session posts a newly uploaded avatar, as an edit from another phone would.
		setFamily(PrefsUtil.getMemberId(main), PrefsUtil.getClientKey(main), true);
		// Pause then resume is the only prompt the test gives for the new avatar to be fetched.
		controller.pause().resume();
		// Compared by identity: the new image decodes into a new Bitmap object, while the old
		// drawable keeps the old one.
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap() != old);
	}

	@Test
	public void emptyServiceDateOffersTrialThenRefreshRunsAndSecondTrialIsRefused() throws Exception
	{
		String mac = "5C:CF:7F:30:00:02";
		// A bound device and a service date left empty: the empty date is what brings up the trial
		// offer.
		ActivityController<MainActivity> controller = logIn(newPhone(), false, mac, false);
		MainActivity main = controller.get();
		Context ctx = RuntimeEnvironment.getApplication();
		try
		{
			// The trial offer is a TipsDialog over main, shown once member info has arrived.
			waitFor(() -> shownTips(main) != null);
			assertEquals("", PrefsUtil.getExpirationDate(ctx));
			// seven_day claims the trial, and the reply stores an expiration date in PrefsUtil.
			shownTips(main).findViewById(R.id.seven_day).performClick();
			waitFor(() -> PrefsUtil.getExpirationDate(ctx).length() > 0);
			// With now first, compareDates gives 1 for a future expiration; in
			// expiredServiceDateShowsTips the same call gives 0 for a past one.
			assertEquals(1, AppUtil.compareDates(AppUtil.getCurrentDateTime(), PrefsUtil.getExpirationDate(ctx)));
			// substring(0, 10) keeps only the date part of the stored date-time, and the trial
			// must run exactly 7 days from today.
			assertEquals(7, AppUtil.daysBetween(AppUtil.getCurrentDate(), PrefsUtil.getExpirationDate(ctx).substring(0, 10)));
			// valid date and a bound device: the readings refresh every 5 s
			waitFor(() -> "HLB20250002".equals(PrefsUtil.getDeviceId(ctx)));
			// Once the trial is granted the tips dialog must be gone.
			assertTrue(shownTips(main) == null);
			// Readings are posted for the device code the refresh stored; heart 123 is the value
			// read back next.
			TestServer.post("_stub/device_upload", "device_code", "HLB20250002", "breath", 31, "heart", 123, "weight", 6.5, "temperature", 24.5);
			// The heart rate reaching 123 in prefs shows that a later refresh picked up the
			// uploaded readings.
			waitFor(() -> PrefsUtil.getReteHeart(ctx) == 123);

			// A second dialog is built by hand because the first closed after the trial; the
			// server must refuse this claim.
			TipsDialog again = new TipsDialog(main, main, R.style.expiration_date_tips);
			again.show();
			again.findViewById(R.id.seven_day).performClick();
			waitFor(() -> toastIs("已领取过试用"));
		}
		finally
		{
			// finally unbinds the fixed MAC, which this test binds again on every run, and
			// destroys the activity even when an assertion fails.
			TestServer.post("DeviceUnbind", "dataJson", TestServer.session(ctx));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void expiredServiceDateShowsTips() throws Exception
	{
		// expired makes logIn post _stub/expire before login, so the service date is already past
		// when the tab loads.
		MainActivity main = logIn(newPhone(), false, null, true).get();
		waitFor(() -> shownTips(main) != null);
		// 0 from compareDates with now first marks the stored date as past, the case that offers
		// the buy button.
		assertEquals(0, AppUtil.compareDates(AppUtil.getCurrentDateTime(), PrefsUtil.getExpirationDate(main)));
		// buy_combo starts MyOderActivity, which is only checked by class name and never built.
		shownTips(main).findViewById(R.id.buy_combo).performClick();
		assertEquals(MyOderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replyAfterLeavingAppDoesNotCrash() throws Exception
	{
		ActivityController<MainActivity> controller = logIn(newPhone(), false, null, false);
		// The connect handler is taken while the activity is alive, so the message below reaches
		// it after destroy.
		Handler mine = AirlinkHandlers.getInstance(controller.get()).getConnectHandler();
		controller.pause().stop().destroy();
		// no device bound: the late 998 still shows its tip
		mine.sendEmptyMessage(998);
		// Idling the main looper runs the queued 998 message before the toast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toastIs("请先绑定设备"));
	}

	@Test
	public void orderUnpaidIsRefusedPaidMovesServiceDate() throws Exception
	{
		MainActivity main = logIn(newPhone(), false, null, false).get();
		// open follows the my_order row into a built MyOderActivity.
		MyOderActivity order = (MyOderActivity) open(main, R.id.my_order);
		TextView info = (TextView) order.findViewById(R.id.order_info);
		// A new account has no service date, so the remaining time starts at 0 days.
		assertEquals("剩余服务时间：0天", ((TextView) order.findViewById(R.id.order_remaining)).getText().toString());
		// order_buy creates an order on the server, and order_info is filled when the reply
		// arrives.
		order.findViewById(R.id.order_buy).performClick();
		waitFor(() -> info.getText().length() > 0);
		// The test expects the amount 298.00 at the end of the info line.
		assertTrue(info.getText().toString().endsWith("金额：298.00元"));
		// Checking an order that is still unpaid must leave the stored service date empty.
		order.findViewById(R.id.order_check).performClick();
		waitFor(() -> toastIs("订单未支付"));
		assertEquals("", PrefsUtil.getExpirationDate(order));

		// The regex keeps the first run of non-space characters after the order-number label; for
		// example an info line with label, A1, a space and then the amount becomes A1.
		String orderId = info.getText().toString().replaceAll("订单号：(\\S+).*", "$1");
		// Marking the order paid on the server is what lets the next check succeed.
		TestServer.post("_stub/mark_paid", "order_id", orderId);
		order.findViewById(R.id.order_check).performClick();
		waitFor(() -> PrefsUtil.getExpirationDate(order).length() > 0);
		// A paid check also sets the open-app flag in prefs.
		assertTrue(PrefsUtil.getOpenApp(order));
		TextView remaining = (TextView) order.findViewById(R.id.order_remaining);
		waitFor(() -> !remaining.getText().toString().equals("剩余服务时间：0天"));
		// Either 364 or 365 days passes; the message argument shows the actual text when it fails.
		assertTrue(remaining.getText().toString(), remaining.getText().toString().matches("剩余服务时间：36[45]天"));
		// The same expiration is written both to prefs and to the local family record.
		assertEquals(PrefsUtil.getExpirationDate(order), new FamilyIfcImpl(order).loadFamily().getExpiration_date());
		// under a day, hours stay when the minutes are zero
		assertEquals("2小时5秒", AppUtil.getTimeRemaining(order, "2026-01-01 10:00:00", "2026-01-01 12:00:05", AppUtil.secondFormat));
	}

	@Test
	public void changeProfileValidatesThenSavesToServer() throws Exception
	{
		MainActivity main = logIn(newPhone(), false, null, false).get();
		waitFor(() -> ((TextView) main.findViewById(R.id.username_mine)).getText().length() > 0);
		// The Mine tab's avatar opens ChangeProfileActivity.
		ChangeProfileActivity edit = (ChangeProfileActivity) open(main, R.id.head_image);
		EditText name = (EditText) edit.findViewById(R.id.mine_nick_name);
		TextView birthday = (TextView) edit.findViewById(R.id.mine_user_date);
		android.view.View save = edit.findViewById(R.id.layout_right);

		// Each save stops at the first failing rule and shows its tip: empty name, then a name
		// with a symbol, then a missing birthday.
		name.setText("");
		save.performClick();
		assertTrue(toastIs(edit.getString(R.string.more_user_management_add_tip_1)));
		name.setText("小@宝");
		save.performClick();
		assertTrue(toastIs(edit.getString(R.string.more_user_management_add_tip_8)));
		name.setText("大宝");
		birthday.setText("");
		save.performClick();
		assertTrue(toastIs(edit.getString(R.string.more_user_management_no_brithday)));

		// avatar: camera, crop, then uploaded with the save
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The avatar dialog offers camera or album; the camera path is taken here.
		edit.findViewById(R.id.mine_add_iv_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.changeAvatarDialog_takePhoto).performClick();
		// The first result answers the camera request with no data; the second answers the crop
		// request that follows with a 60x60 bitmap in the data extra.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
		// mine_select_girl leads to gender 0 in the saved member info.
		edit.findViewById(R.id.mine_select_girl).performClick();
		// The date is set directly, and the click opens the year, month and day wheels starting
		// from it.
		birthday.setText("2024-06-15");
		birthday.performClick();
		WheelView days = (WheelView) edit.findViewById(R.id.add_user_d), months = (WheelView) edit.findViewById(R.id.add_user_m);
		// the 30th stays the 30th in a 31-day month, the 28th the 28th in a leap February
		days.setCurrentItem(29);
		months.setCurrentItem(6);
		assertEquals("2024-07-30", birthday.getText().toString());
		// Day index 27 is the 28th and month index 1 is February, in a leap year here.
		days.setCurrentItem(27);
		months.setCurrentItem(1);
		assertEquals("2024-02-28", birthday.getText().toString());
		// Here the month is set before the day: index 5 is the sixth month and day index 19 the
		// 20th.
		months.setCurrentItem(5);
		days.setCurrentItem(19);
		assertEquals("2024-06-20", birthday.getText().toString());
		save.performClick();
		// Saving uploads the avatar and the profile, then finishes and returns to MainActivity.
		waitFor(edit::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		// GetMemberInfo is signed with the session the app stored, so it reads back what the app
		// saved.
		JSONObject info = TestServer.post("GetMemberInfo", "dataJson", TestServer.session(edit)).getJSONObject("info");
		assertEquals("大宝", info.getString("name"));
		assertEquals("2024-06-20", info.getString("birthday"));
		// gender 0 matches the girl choice made above.
		assertEquals(0, info.getInt("gender"));
		assertTrue(info.getString("avatar").endsWith(".jpg"));
		// the phone keeps the saved profile, and deleting that record removes it
		FamilyIfcImpl local = new FamilyIfcImpl(edit);
		assertEquals("大宝", local.loadFamily().getName());
		assertEquals(info.getString("avatar"), local.loadFamily().getAvatar());
		// Deleting the loaded record must leave loadFamily returning null.
		local.deleteFamily(local.loadFamily());
		assertEquals(null, local.loadFamily());
	}

	@Test
	public void changeProfileWithoutStoredFamilySaves() throws Exception
	{
		MainActivity main = logIn(newPhone(), false, null, false).get();
		// clearFamily removes the local record, so the edit screen opens with nothing stored and
		// must still save.
		new FamilyIfcImpl(main).clearFamily();
		ChangeProfileActivity edit = (ChangeProfileActivity) open(main, R.id.head_image);
		((EditText) edit.findViewById(R.id.mine_nick_name)).setText("大宝");
		edit.findViewById(R.id.mine_select_boy).performClick();
		((TextView) edit.findViewById(R.id.mine_user_date)).setText("2024-06-20");
		edit.findViewById(R.id.layout_right).performClick();
		waitFor(edit::isFinishing);
		assertEquals("大宝", TestServer.post("GetMemberInfo", "dataJson", TestServer.session(edit)).getJSONObject("info").getString("name"));
	}

	@Test
	public void rowsDeviceTipAndAboutVersion() throws Exception
	{
		MainActivity main = logIn(newPhone(), false, null, false).get();
		waitFor(() -> ((TextView) main.findViewById(R.id.username_mine)).getText().length() > 0);
		// No device is bound on this account, so my_device only shows a toast.
		main.findViewById(R.id.my_device).performClick();
		assertTrue(toastIs("请先绑定设备"));
		Activity about = open(main, R.id.about);
		// The about screen shows the version as "V 1.0".
		assertEquals("V 1.0", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
	}

	@Test
	public void logoutClearsEverythingAndNextStartShowsLogin() throws Exception
	{
		MainActivity main = logIn(newPhone(), false, null, false).get();
		// A file inside the cache pictures directory lets the test check that logout removes the
		// directory itself.
		File cached = new File(main.getCacheDir(), "pictures/a.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		main.findViewById(R.id.logout).performClick();
		// The logout click shows a confirm dialog, the latest one shown.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.my_dialog_positive).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(PrefsUtil.isLoggedIn(main));
		assertEquals(null, new FamilyIfcImpl(main).loadFamily());
		assertFalse(cached.getParentFile().exists());
		// A fresh MainActivity after logout sends the user straight to UserLoginActivity.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
