/*
 * Tests UserLoginActivity against TestServer, with a new login screen built for each test after
 * the server is started. Outcomes are read from the screen started next, from toasts or from
 * PrefsUtil. Other tests check that the login button follows both fields and that a destroyed
 * screen can be garbage-collected.
 */
package com.garberia.infanette.user;

import android.widget.Button;
import android.widget.EditText;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest
{
	private UserLoginActivity activity;

	@Before
	public void setUp()
	{
		// The server is started before the screen is built, so its requests have somewhere to go.
		TestServer.start();
		activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	private void login(String phone, String password)
	{
		((EditText) activity.findViewById(R.id.username)).setText(phone);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
	}

	@Test
	public void rightPasswordOpensMainScreen() throws Exception
	{
		TestServer.register("13900000101", "abc123");
		// The family is set directly, so this login goes to MainActivity and not to the profile
		// screen.
		JSONObject data = TestServer.post("Login", "username", "13900000101", "password", "abc123").getJSONObject("data");
		TestServer.post("SetFamily", "memberId", data.getInt("id"), "clientKey", data.getString("clientKey"),
				"infoJson", "{\"name\":\"豆豆\",\"birthday\":\"2025-06-01\",\"gender\":1}");

		login("13900000101", "abc123");
		Screens.awaitStarted(activity, MainActivity.class);
		// A successful login finishes the screen and saves the member id.
		assertTrue(activity.isFinishing());
		assertEquals(data.getInt("id"), PrefsUtil.getMemberId(activity));
	}

	@Test
	public void firstLoginOpensCompleteProfile()
	{
		TestServer.register("13900000102", "abc123");
		// With no family set, login leads to UserUpdateInfoActivity instead.
		login("13900000102", "abc123");
		Screens.awaitStarted(activity, UserUpdateInfoActivity.class);
	}

	@Test
	public void wrongPasswordShowsServerError()
	{
		TestServer.register("13900000103", "abc123");
		login("13900000103", "abc999");
		Screens.awaitToast(activity.getString(R.string.err_wrong_password));
	}

	@Test
	public void closedScreenIsNotKeptInMemory()
	{
		ActivityController<UserLoginActivity> screen = Robolectric.buildActivity(UserLoginActivity.class).setup();
		// Only this weak reference remains once the controller is dropped, so garbage collection
		// can clear it.
		WeakReference<UserLoginActivity> closed = new WeakReference<>(screen.get());
		screen.pause().stop().destroy();
		// Nulling the local removes the controller's strong path to the activity.
		screen = null;
		TestServer.waitFor(() -> {
			// gc is requested on every check, since a single call may not collect the activity.
			System.gc();
			return closed.get() == null;
		});
	}

	@Test
	public void emptyFieldsKeepLoginDisabled()
	{
		// The button is enabled only while both fields are non-empty.
		Button button = (Button) activity.findViewById(R.id.login);
		((EditText) activity.findViewById(R.id.username)).setText("13900000104");
		assertFalse(button.isEnabled());
		((EditText) activity.findViewById(R.id.password)).setText("abc123");
		assertTrue(button.isEnabled());
		((EditText) activity.findViewById(R.id.username)).setText("");
		assertFalse(button.isEnabled());
	}
}
