/*
 * Lets the user choose a new password after a forgot-password check. The phone number and
 * verification code arrive as intent extras, and both password fields must be non-empty before the
 * OK button is enabled. On OK the passwords are checked against the 6 and 30 bounds and for
 * equality. Then InfanetteApi.changePasswordForForgotPwd receives this screen's handler, and its
 * result code decides between returning to login and showing a failure. onCreate runs onInitData
 * before onInitView because the views that onInitView wires are looked up in onInitData.
 */
package com.garberia.infanette.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.DataCheckUtil;
import com.garberia.infanette.web.NetworkUtil;

/**
 * 设置新密码页面
 *
 */
public class UserSetNewPassword extends MyActivity implements View.OnClickListener {

    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit; 
    /**
     * Both this and verifyCode come from the intent in onInitData and are passed unchanged to the
     * password-change call.
     */
    private String phoneNumber;
    private int verifyCode;
    
    private Button okButton;
    /**
     * 标志新密码是否可用
     */
    private boolean newPasswordValid;
    /**
     * 标志确定密码是否可用
     */
    private boolean confirmPasswordValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_set_newpsw);
        // Views are looked up in onInitData, so it must run before onInitView attaches watchers to
        // them; the handler is assigned last, in onAfterInit, before any OK tap can use it.
        onLoadData();
        onInitData();
        onInitView();
        onAfterInit();
    }

    /**
     * Takes effect only when both flags are true, so with one field filled the button stays as it
     * is.
     */
    private void enableOk() {
        if (newPasswordValid && confirmPasswordValid) {
            okButton.setEnabled(true);
            okButton.setClickable(true);
            okButton.setPressed(false);
        }
    }

    /**
     * Disables as soon as either field is empty, pairing setPressed(true) with the disabled state
     * just as the register screen's disableSubmit does.
     */
    private void disableOk() {
        if (!newPasswordValid || !confirmPasswordValid) {
            okButton.setEnabled(false);
            okButton.setClickable(false);
            okButton.setPressed(true);
        }
    }

    @Override
    protected void onInitData() {
        newPasswordEdit = (EditText) findViewById(R.id.set_new_passwrod);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_new_passwrod);
        okButton = (Button) findViewById(R.id.new_password_ok);
        okButton.setOnClickListener(this);
        // A missing phone extra leaves phoneNumber null and a missing code gives 0; any exception
        // while reading the extras is ignored, and the fields keep those values.
        try {
            if (getIntent() != null) {
                phoneNumber = getIntent().getStringExtra("PhoneNumber");
                verifyCode = getIntent().getIntExtra("VerifyCode", 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onInitView() {
        // Both flags start false so OK stays disabled until each field has text; only emptiness is
        // tracked here, and format and match are checked on click.
        confirmPasswordValid = false;
        newPasswordValid = false;
        disableOk();

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String userNameValue = arg0.toString();

                if (userNameValue.length() == 0 || userNameValue.equals("")) {

                    confirmPasswordValid = false;
                    disableOk();
                } else {
                    confirmPasswordValid = true;
                    enableOk();

                }

            }

        });
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                String userPswvalue = arg0.toString();

                if (userPswvalue.length() == 0
                        || userPswvalue.equals("")) {
                    newPasswordValid = false;
                    disableOk();
                } else {
                    newPasswordValid = true;
                    enableOk();

                }
            }
        });
    }

    @Override
    protected void onLoadData() {
        TitleBarHelper.setTitleRes(activity, R.string.set_new_password);
        TitleBarHelper.showLeftLayout(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only closes this screen and does not open login.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_password_ok://点击了ok键
                String newPassword = newPasswordEdit.getText().toString();
                String confirmPasWord = confirmPasswordEdit.getText().toString();
                // Both fields are tested with the same 6 and 30 bounds, the confirmation first,
                // and either failure shows the same combination-error toast.
                if (!DataCheckUtil.isValidPassword(confirmPasWord, 6, 30)) {
                    CustomToast.showToasts(context, R.string.user_error_password_combination_error);
                } else if (!DataCheckUtil.isValidPassword(newPassword, 6, 30)) {
                    CustomToast.showToasts(context, R.string.user_error_password_combination_error);
                } else if (!newPassword.equals(confirmPasWord)) {
                    CustomToast.showToasts(context, R.string.password_not_equals);
                } else {
                    // Without a network either check shows the no-network toast.
                    if(NetworkUtil.isNetworkAvailable(activity)){
                        if (NetworkUtil.isNetworkAvailable(context)) {
                            // The handler replaces this progress dialog through showThenDismiss
                            // for every result code.
                            ProgressDialogHelper.showProgress(
                                    UserSetNewPassword.this,
                                    R.string.saving);
                            // 连接服务器修改密码
                            InfanetteApi.changePasswordForForgotPwd(context,
                                    handler, phoneNumber,
                                    confirmPasWord,
                                    verifyCode);
                        } else {
                            CustomToast.showToasts(context, R.string.checknet_login);
                        }
                    } else {
                        CustomToast.showToasts(context, R.string.checknet_login);
                    }
                }

                break;


            default:
                break;
        }
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        // Created on the main thread during onCreate, so the results that InfanetteApi sends to it
        // are handled there.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Code 0 shows the success text, and the login screen opens 1500 ms later,
                        // closing this one with transitionType 2.
                        ProgressDialogHelper.showThenDismiss(R.string.forgot_change_password_succed);
                        postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(context,
                                        UserLoginActivity.class);
                                startActivity(intent);
                                transitionType = 2;
                                finish();
                            }
                        }, 1500);

                        break;
                    // 2000 and every other code show the same failure message, plus a toast with
                    // the text that ErrorMessageUtil gives for that code.
                    case 2000:
                        ProgressDialogHelper.showThenDismiss(R.string.register_regist_failed);
                        CustomToast.showToasts(context,
                                ErrorMessageUtil.getErrorMessage(context, msg.what));
                        break;
                    default:
                        ProgressDialogHelper.showThenDismiss(R.string.register_regist_failed);
                        CustomToast.showToasts(context,
                                ErrorMessageUtil.getErrorMessage(context, msg.what));
                        break;
                }
            }

            ;
        };
    }

}
