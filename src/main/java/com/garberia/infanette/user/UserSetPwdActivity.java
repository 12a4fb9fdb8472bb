/*
 * Lets a user set a password after phone verification, then sends it along with the phone number
 * and verification code taken from the launching intent. The two password fields control the OK
 * button through text watchers and two shared flags. onClick validates the input and sends the
 * registration request, and the handler built in onAfterInit turns the result codes into
 * navigation to the login screen or an error message. onCreate must run onInitData before
 * onInitView, because the watchers and the initial disabled state use the views found there.
 */
package com.garberia.infanette.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.MyDialog;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.DataCheckUtil;
import com.garberia.infanette.web.NetworkUtil;

public class UserSetPwdActivity extends MyActivity implements
		android.view.View.OnClickListener {
	private EditText etPassword;

	private EditText etConfirmPassword;

	private Button btnOk;

	/**
	 * Each flag is true while its field holds text; the button is enabled only when both are true.
	 */
	private boolean confirmFilled;
	private boolean passwordFilled;

	private String phoneNumber;

	/**
	 * Read from the intent extra, and 0 when that extra is absent.
	 */
	private int verifyCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			String password = etPassword.getText().toString();
			String confirmPass = etConfirmPassword.getText().toString();
			// Both entries must pass the 6 to 30 length check before equality is compared, so a
			// mismatched pair of invalid passwords reports the combination error, not the
			// mismatch.
			if (!DataCheckUtil.isValidPassword(confirmPass, 6, 30)) {
				 CustomToast.showToasts(context, R.string.user_error_password_combination_error);
				return;
			}
			if (!DataCheckUtil.isValidPassword(password, 6, 30)) {
				 CustomToast.showToasts(context, R.string.user_error_password_combination_error);
				return;
				
			}
			if (!password.equals(confirmPass) ) {
	        	 CustomToast.showToasts(context, R.string.password_not_equals);
	        	return;
	        }
			// The request goes out only when both network checks pass; its result comes back as a
			// message to handler.
			if (NetworkUtil.isNetworkConnected(activity)) {
				if (NetworkUtil.isNetworkAvailable(context))
					InfanetteApi
							.registerByPhone(handler, context,phoneNumber, confirmPass, verifyCode);
				else
				CustomToast.showToasts(context, R.string.checknet_login);
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		onLoadData();
		onAfterInit();
		onInitData();
		onInitView();
	}

	@Override
	protected void onInitData() {
		etPassword = (EditText) findViewById(R.id.set_passwrod);
		etConfirmPassword = (EditText) findViewById(R.id.confirm_pass);
		btnOk = (Button) findViewById(R.id.ok_btn);

			try {
				if(getIntent()!=null){
					phoneNumber = getIntent().getStringExtra("PhoneNumber");
					verifyCode = getIntent().getIntExtra("VerifyCode", 0);
			// The click listener is attached inside the try, after both extras have been read, so
			// the button responds only once this block runs through without an exception.
			btnOk.setOnClickListener(this);
				}
			} catch (Exception e) {

			}
	}

	@Override
	protected void onInitView() {
		super.onInitView();
		// Both flags start false, so disableSubmit turns the button off until both fields receive
		// text.
		confirmFilled = false;
		passwordFilled = false;
		disableSubmit();

		etConfirmPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String softPWD = s.toString();
				// Clearing either field turns the button off; typing in one enables it only if the
				// other already has text, because enableSubmit checks both flags.
				if (softPWD.length() == 0 || softPWD.equals("")) {
					confirmFilled = false;
					disableSubmit();
				} else {
					confirmFilled = true;
					enableSubmit();
				}
			}
		});

		etPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String softPWD = s.toString();
				if (softPWD.length() == 0 || softPWD.equals("")) {
					passwordFilled = false;
					disableSubmit();
				} else {
					passwordFilled = true;
					enableSubmit();
				}
			}
		});
	}

	private void enableSubmit() {
		if (passwordFilled && confirmFilled) {
			btnOk.setEnabled(true);
			btnOk.setClickable(true);
			// Pressed state is cleared when enabling and set when disabling, so the look of the
			// button follows its clickability.
			btnOk.setPressed(false);
		}
	}

	private void disableSubmit() {
		if (!passwordFilled || !confirmFilled) {
			btnOk.setEnabled(false);
			btnOk.setClickable(false);
			btnOk.setPressed(true);
		}
	}

	@Override
	protected void onLoadData() {
		super.onLoadData();
		TitleBarHelper.setTitleRes(activity, R.string.set_password);
		TitleBarHelper.showLeftLayout(activity).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	@Override
	protected void onAfterInit() {
		super.onAfterInit();
		// Maps result codes from the registration request: 0 is success, 25 is a phone number that
		// is already registered, and any other code is shown through ErrorMessageUtil.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 成功
				case 0:
					ProgressDialogHelper.showThenDismiss(R.string.register_regist_succed);
					// The 1500 ms delay lets the success message show before the login screen
					// opens and this activity finishes with transitionType set to 2.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(context,
									UserLoginActivity.class);
							startActivity(intent);
							transitionType = 2;
							UserSetPwdActivity.this.finish();
						}
					}, 1500);
					break;

				case 25:// 手机号已注册
					ProgressDialogHelper.dismissProgress();
					showRegisteredDialog(context,
							R.string.user_error_verify_phone_regesited_error);
					break;
					

				default:
					ProgressDialogHelper.showThenDismiss(R.string.register_regist_failed);
					CustomToast.showToasts(context,
							 ErrorMessageUtil.getErrorMessage(context, msg.what));
					break;
				}
			}
		};
	}


    /**
	 * 已注册弹出
	 */
	public void showRegisteredDialog(final Context context, int msg) {
		// The dialog offers login, which opens the login screen and closes this activity, or
		// cancel, which only dismisses the dialog and leaves the form as it was.
		MyDialog.Builder builder = new MyDialog.Builder(context);
		builder.create();
		builder.setTitle(msg);
		builder.setPositiveButton(R.string.user_register_dialog_btn_login,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context,
								UserLoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
						transitionType = 2;
						finish();
					}
				});
		builder.setNegativeButton(R.string.user_register_dialog_btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	protected void postMessage(int what, Object params) {
		// Wraps the code and payload in a pooled Message; if the handler has not been created yet,
		// the message is dropped.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = params;
		Log.v("sendMsg", "msg.what=" + msg.what);
		if (null != handler) {
			handler.sendMessage(msg);
		}
	}

}
