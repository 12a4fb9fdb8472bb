/*
 * Covers registration through UserRegisterActivity and UserSetPwdActivity: request a code, type
 * it, set a password, then log in directly. Other tests cover a phone that is already registered,
 * a wrong code, a reply that is not JSON and a password with no digits. For the non-JSON case one
 * test serves an HTML page from a local HttpServer by setting the infanette.server property, then
 * stops it and calls TestServer.start again.
 */
package com.garberia.infanette.user;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.omeview.MyDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityTest
{
	private UserRegisterActivity activity;

	@Before
	public void setUp()
	{
		TestServer.start();
		activity = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
	}

	private void requestCode(String phone)
	{
		((EditText) activity.findViewById(R.id.regis_phone_num)).setText(phone);
		activity.findViewById(R.id.get_verification).performClick();
	}

	private void next(String code)
	{
		((EditText) activity.findViewById(R.id.verification_code)).setText(code);
		activity.findViewById(R.id.next_step).performClick();
	}

	@Test
	public void registerThenLogInWithNewPassword() throws Exception
	{
		requestCode("13900000201");
		// Once a code is sent, the code button stays disabled.
		Screens.awaitToast(activity.getString(R.string.findpsw_sending_identify));
		assertFalse(activity.findViewById(R.id.get_verification).isEnabled());
		// The real code is read from TestServer.
		next(String.valueOf(TestServer.smsCode("13900000201")));
		Intent intent = Screens.awaitStarted(activity, UserSetPwdActivity.class);

		UserSetPwdActivity setPwd = Robolectric.buildActivity(UserSetPwdActivity.class, intent).setup().get();
		((EditText) setPwd.findViewById(R.id.set_passwrod)).setText("abc123");
		((EditText) setPwd.findViewById(R.id.confirm_pass)).setText("abc123");
		setPwd.findViewById(R.id.ok_btn).performClick();
		Screens.awaitStarted(setPwd, UserLoginActivity.class);
		assertEquals(0, TestServer.post("Login", "username", "13900000201", "password", "abc123").getInt("err_code"));
	}

	@Test
	public void registeredPhoneShowsDialog()
	{
		TestServer.register("13900000202", "abc123");
		requestCode("13900000202");
		// A phone already registered gets a MyDialog instead of a code.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void wrongCodeShowsToast()
	{
		requestCode("13900000203");
		Screens.awaitToast(activity.getString(R.string.findpsw_sending_identify));
		// code % 99999 + 1 always differs from the code; for example 123456 gives 23457 + 1 =
		// 23458.
		next(String.valueOf(TestServer.smsCode("13900000203") % 99999 + 1));
		Screens.awaitToast(activity.getString(R.string.err_verify_code));
	}

	@Test
	public void unreadableCodeReplyShowsErrorAndFreesButton() throws Exception
	{
		// Port 0 picks a free port; the page answers 200 with HTML, so the HTTP reply succeeds but
		// cannot be read as JSON.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html>Service Unavailable</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		// Sets infanette.server to this page's base URL, which the test expects the code request
		// to use.
		System.setProperty("infanette.server", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
		try
		{
			requestCode("13900000205");
			Screens.awaitToast(activity.getString(R.string.err_network));
			// After the error the code button is enabled again.
			assertTrue(activity.findViewById(R.id.get_verification).isEnabled());
		}
		finally
		{
			page.stop(0);
			// In finally the page is stopped and TestServer.start is called again, even when an
			// assertion fails.
			TestServer.start();
		}
	}

	@Test
	public void passwordNeedsLettersAndDigits()
	{
		// Built with the extras the code screen passes: the phone as a string and the code as an
		// int.
		Intent intent = new Intent().putExtra("PhoneNumber", "13900000204").putExtra("VerifyCode", 123456);
		UserSetPwdActivity setPwd = Robolectric.buildActivity(UserSetPwdActivity.class, intent).setup().get();
		((EditText) setPwd.findViewById(R.id.set_passwrod)).setText("abcdefg");
		((EditText) setPwd.findViewById(R.id.confirm_pass)).setText("abcdefg");
		setPwd.findViewById(R.id.ok_btn).performClick();
		Screens.awaitToast(setPwd.getString(R.string.user_error_password_combination_error));
	}
}
