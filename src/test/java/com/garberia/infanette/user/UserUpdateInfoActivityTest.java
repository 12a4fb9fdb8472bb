/*
 * Tests the profile-completion screen that a first login opens. setUp registers a new phone, logs
 * in on UserLoginActivity, builds UserUpdateInfoActivity from the intent login started, and drops
 * any requests for results started so far. Avatar tests answer the camera or album request and
 * then the crop request (request code 2), save, and check the local FamilyIfcImpl record against
 * GetMemberInfo on TestServer. Other tests cover the progress dialog, status bar flags, field
 * tips, the birthday wheels and a login elsewhere ending the session.
 */
package com.garberia.infanette.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.dialog.MyProgressBarDialog;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.entity.FamilyDTO;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.wheel.WheelView;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserUpdateInfoActivityTest
{
	private UserUpdateInfoActivity activity;
	/**
	 * The phone registered in setUp, reused when loginElsewhereLogsOut logs in again.
	 */
	private String phone;

	/** Registers phone, logs in on the login screen and opens the screen that login leads to. */
	@Before
	public void setUp()
	{
		TestServer.start();
		// External storage is reported mounted before the screen is built, for the avatar flow's
		// photo files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// nanoTime modulo 1e8 gives up to eight digits, zero-padded after 138; a remainder of 4567
		// gives 13800004567.
		phone = String.format("138%08d", System.nanoTime() % 100000000);
		TestServer.register(phone, "abc123");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText("abc123");
		login.findViewById(R.id.login).performClick();
		// No family is set, so login starts this screen.
		Intent intent = Screens.awaitStarted(login, UserUpdateInfoActivity.class);
		activity = Robolectric.buildActivity(UserUpdateInfoActivity.class, intent).setup().get();
		// Each call consumes one started-for-result intent, and the loop ends at null.
		while (shadowOf(activity).getNextStartedActivityForResult() != null)
		{
			// passes over the screens started so far, so that the camera, album and crop requests come next
		}
	}

	private static Bitmap picture()
	{
		// A blank 400x400 bitmap serves both as the camera photo and as the crop result.
		return Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
	}

	private void save()
	{
		activity.findViewById(R.id.layout_right).performClick();
	}

	@Test
	public void completeProfileWithCameraAvatar() throws Exception
	{
		((EditText) activity.findViewById(R.id.nick_name)).setText("豆豆");
		activity.findViewById(R.id.select_girl).performClick();
		// Clicking user_date opens the wheels and fills in a date;
		// avatarUploadThatCannotReadItsFileIsReported relies on that click alone for the birthday.
		activity.findViewById(R.id.user_date).performClick();
		WheelView years = (WheelView) activity.findViewById(R.id.add_user_y);
		// Moves the year wheel back one, then reads the date text as it now stands.
		years.setCurrentItem(years.getCurrentItem() - 1);
		String birthday = ((TextView) activity.findViewById(R.id.user_date)).getText().toString();

		activity.findViewById(R.id.add_iv_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.changeAvatarDialog_takePhoto).performClick();
		// The camera request carries an EXTRA_OUTPUT file URI, and the test writes the photo there
		// before answering.
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath()))
		{
			picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 2 marks the crop step.
		assertEquals(2, crop.requestCode);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));

		save();
		Screens.awaitStarted(activity, MainActivity.class);
		// The local record is read only after MainActivity starts, so the save has finished.
		FamilyDTO family = new FamilyIfcImpl(activity).loadFamily();
		assertEquals("豆豆", family.getName());
		// select_girl is saved as gender 0.
		assertEquals(0, family.getGender());
		assertEquals(birthday, family.getBirthday());
		JSONObject info = TestServer.post("GetMemberInfo", "dataJson", TestServer.session(activity)).getJSONObject("info");
		// The avatar name stored locally must equal the one on the server.
		assertEquals(family.getAvatar(), info.getString("avatar"));
		assertEquals(birthday, info.getString("birthday"));
	}

	@Test
	public void avatarUploadThatCannotReadItsFileIsReported()
	{
		((EditText) activity.findViewById(R.id.nick_name)).setText("豆豆");
		activity.findViewById(R.id.select_boy).performClick();
		activity.findViewById(R.id.user_date).performClick();
		activity.findViewById(R.id.add_iv_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.changeAvatarDialog_takePhoto).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture()));
		// Deleting every file in USER_DIR after the crop leaves the upload with no file to read.
		for (File f : PhotoFiles.USER_DIR.listFiles())
		{
			f.delete(); // the cropped avatar is gone before the save
		}
		save();
		Screens.awaitToast(ErrorMessageUtil.getErrorMessage(activity, 2000));
	}

	@Test
	public void secondProgressDialogReplacesTheFirst()
	{
		ProgressDialogHelper.showProgress(activity, R.string.loading);
		// instance is the dialog the helper holds after the first show.
		MyProgressBarDialog first = ProgressDialogHelper.instance;
		ProgressDialogHelper.showProgress(activity, R.string.setting_user_management_add_saving);
		// One dismiss after two shows must leave the first dialog closed too, so a second show
		// replaces the first.
		ProgressDialogHelper.dismissProgress();
		assertFalse(first.isShowing());
	}

	@Test
	public void statusBarDrawsItsOwnBackgroundSoTheDarkIconsShow()
	{
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		// Translucent status must be off and the system-bar background flag on, with light
		// status-bar icons set on the decor view.
		assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
	}

	@Test
	public void galleryPictureMustBeAnImage() throws Exception
	{
		activity.findViewById(R.id.add_iv_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.changeAvatarDialog_album).performClick();
		IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
		// A .txt file picked from the album must be refused with a toast and no crop request.
		File text = File.createTempFile("note", ".txt");
		shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		Screens.awaitToast(activity.getString(R.string.more_user_management_no_show_drawable));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A .jpg temp file, even an empty one, goes on to the crop request (code 2).
		File jpg = File.createTempFile("baby", ".jpg");
		shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void missingFieldsGiveTheirTips()
	{
		// An empty form fails on the name first, then gender, then birthday, one tip per save.
		save();
		Screens.awaitToast(activity.getString(R.string.more_user_management_add_tip_1));
		((EditText) activity.findViewById(R.id.nick_name)).setText("豆豆");
		save();
		Screens.awaitToast(activity.getString(R.string.more_user_management_no_gender));
		activity.findViewById(R.id.select_boy).performClick();
		save();
		Screens.awaitToast(activity.getString(R.string.more_user_management_no_brithday));
	}

	@Test
	public void birthdayMovedToThisMonthStopsAtToday()
	{
		Calendar today = Calendar.getInstance();
		// MONTH is zero-based, like the wheel index, while day is the 1-based day of month; if
		// today is day 10 of month index 3, day index 10 in January is the 11th, and moving to
		// month 3 must stop at day 10.
		int month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
		Assume.assumeTrue(month > 0 && day < 31);  // else no earlier month of this year has a later day
		activity.findViewById(R.id.user_date).performClick();
		WheelView months = (WheelView) activity.findViewById(R.id.add_user_m);
		months.setCurrentItem(0);  // January has 31 days
		((WheelView) activity.findViewById(R.id.add_user_d)).setCurrentItem(day);
		months.setCurrentItem(month);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(today.getTime()),
				((TextView) activity.findViewById(R.id.user_date)).getText().toString());
	}

	@Test
	public void loginElsewhereLogsOut() throws Exception
	{
		((EditText) activity.findViewById(R.id.nick_name)).setText("豆豆");
		activity.findViewById(R.id.select_boy).performClick();
		activity.findViewById(R.id.user_date).performClick();
		// This second login of the same account on TestServer ends the app's session, so the
		// save's reply sends the user back to UserLoginActivity and clears the logged-in flag.
		TestServer.post("Login", "username", phone, "password", "abc123");
		save();
		Screens.awaitStarted(activity, UserLoginActivity.class);
		assertFalse(PrefsUtil.isLoggedIn(activity));
	}
}
