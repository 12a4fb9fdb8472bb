/*
 * Resets a password through the find-password flow: request an SMS code, type the code TestServer
 * issued, then follow into UserSetNewPassword with the intent that screen was given. After a new
 * password is set, direct logins show that only the new password works.
 */
package com.garberia.infanette.user;

import android.content.Intent;
import android.widget.EditText;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserFindPasswordActivityTest
{
	@Test
	public void newPasswordReplacesOldOne() throws Exception
	{
		TestServer.register("13900000301", "old123");
		UserFindPasswordActivity activity = Robolectric.buildActivity(UserFindPasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.find_new_password_num)).setText("13900000301");
		activity.findViewById(R.id.find_verifi).performClick();
		// The sending toast shows the code request was accepted before the code is read from
		// TestServer.
		Screens.awaitToast(activity.getString(R.string.findpsw_sending_identify));
		((EditText) activity.findViewById(R.id.find_password_verificode)).setText(String.valueOf(TestServer.smsCode("13900000301")));
		activity.findViewById(R.id.find_next_step).performClick();
		// The started intent carries what UserSetNewPassword needs, so that screen is built from
		// it.
		Intent intent = Screens.awaitStarted(activity, UserSetNewPassword.class);

		UserSetNewPassword setNew = Robolectric.buildActivity(UserSetNewPassword.class, intent).setup().get();
		((EditText) setNew.findViewById(R.id.set_new_passwrod)).setText("new456");
		((EditText) setNew.findViewById(R.id.confirm_new_passwrod)).setText("new456");
		setNew.findViewById(R.id.new_password_ok).performClick();
		Screens.awaitStarted(setNew, UserLoginActivity.class);
		// err_code 0 means the login succeeded; the old password now gets err_code 2.
		assertEquals(0, TestServer.post("Login", "username", "13900000301", "password", "new456").getInt("err_code"));
		assertEquals(2, TestServer.post("Login", "username", "13900000301", "password", "old123").getInt("err_code"));
	}
}
