/*
 * Runs the recover-password flow: the user enters an 11-character phone number, requests an SMS
 * code and types it in. A successful server check then opens the set-new-password screen, carrying
 * the phone and code. Two text watchers keep phoneValid and codeValid up to date, and the
 * enable/disable helpers only change the buttons when both flags match their condition. Server
 * replies arrive on the inherited handler as codes: 6000 starts a one-minute countdown, 0 moves
 * on, and anything else re-enables the verify button with an error text.
 */
package com.garberia.infanette.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class UserFindPasswordActivity extends MyActivity implements
		View.OnClickListener {

    private EditText phoneInput;

    private EditText verifyCodeInput;

    private TextView verifyButton;

    private Button nextStepButton;

    private Intent nextIntent = null;

    private String phoneNumber;

    /**
     * Parsed from the code field just before the server check, then passed to the next screen as
     * an int extra.
     */
    private int verifyCode;

    private boolean phoneValid;

    private boolean codeValid;

    /**
     * Started only when the server reports code 6000, and cancelled in onDestroy.
     */
    private VerifyCountDownTimer verifyTimer;

    /**
     * Resource texts that are appended to the remaining seconds to build the countdown label.
     */
    private String reverifyUnit;

    private String reverifyText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActivityStack.getInstance().addActivity(this);

        setContentView(R.layout.acrivity_found_password);

        // Builds the handler before the views and listeners, so every later request already has a
        // target.
        onAfterInit();

        onInitView();

        onInitData();

        onLoadData();

        onSetupListeners();

    }

    @Override
    protected void onInitData() {
        super.onInitData();

        phoneValid = false;

        codeValid = false;

        reverifyUnit = getResources().getString(
                R.string.user_verify_btn_reverify_unit);

        reverifyText = getResources().getString(R.string.user_verify_btn_reverify);

        // 60 000 ms in 1 000 ms steps, so the verify button counts down for about a minute.
        verifyTimer = new VerifyCountDownTimer(60 * 1000, 1000);
    }

    @Override
    protected void onInitView() {
        super.onInitView();

        phoneInput = (EditText) findViewById(R.id.find_new_password_num);

        verifyCodeInput = (EditText) findViewById(R.id.find_password_verificode);

        verifyButton = (TextView) findViewById(R.id.find_verifi);

        nextStepButton = (Button) findViewById(R.id.find_next_step);

        verifyButton.setOnClickListener(this);

        nextStepButton.setOnClickListener(this);

    }

    /**
     * 添加监听器
     */
    @Override
    protected void onSetupListeners() {

        // Both flags start false, so this greys out both buttons before anything is typed.
        disableNextStep();

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputphone = s.toString();

                Log.i("afterTextChanged  ", inputphone + "  "
                        + inputphone.length());

                // Only the length matters here; the empty test is already covered by length != 11.
                // Any 11-character text enables the verify button, digits or not, and the real
                // phone format check happens in onClick.
                if (inputphone.length() != 11 || inputphone.equals("")) {
                    verifyButton.setEnabled(false);

                    phoneValid = false;

                    // phoneValid was just set false, so the guard inside passes and both buttons
                    // are disabled.
                    disableNextStep();

                } else {


                    verifyButton.setEnabled(true);

                    verifyButton.setTextColor(getResources().getColor(R.color.text_color));

                    phoneValid = true;

                    // enableNextStep sends nothing. It only enables both buttons, and only once both
                    // flags are true.
                    enableNextStep();

                }
            }
        });


        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();

                // Any non-empty text counts as a code here; whether it is a number is checked only
                // when Next is pressed.
                if (code.length() == 0 || code.equals("")) {

                    codeValid = false;

                    // This also disables the verify button. Clearing the code therefore greys it
                    // out even when the phone is valid, until the phone text changes again.
                    disableNextStep();

                } else {
                    codeValid = true;

                    enableNextStep();

                }
            }
        });

    }

    private void enableNextStep() {
        // Does nothing unless both flags are true, so typing in one field cannot enable Next while
        // the other field is invalid.
        if (codeValid && phoneValid) {
            verifyButton.setEnabled(true);

            verifyButton.setTextColor(getResources().getColor(
                    R.color.text_color));

            nextStepButton.setEnabled(true);

            nextStepButton.setClickable(true);

            nextStepButton.setPressed(false);
        }
    }

    private void disableNextStep() {
        // Skipped only when both flags are true; every watcher call here comes right after
        // clearing a flag, so from the watchers it always runs.
        if (!(codeValid && phoneValid)) {
            verifyButton.setEnabled(false);

            verifyButton.setTextColor(getResources().getColor(
                    R.color.get_verficode_text_color));

            nextStepButton.setEnabled(false);

            nextStepButton.setClickable(false);

            nextStepButton.setPressed(true);
        }
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();

        TitleBarHelper.setTitleRes(activity, R.string.find_passwrod);

        // The back arrow opens the login screen explicitly and finishes this one, with
        // transitionType set to 2 before finish.
        TitleBarHelper.showLeftLayout(activity).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        nextIntent = new Intent(context,
                                UserLoginActivity.class);

                        startActivity(nextIntent);

                        transitionType = 2;

                        finish();
                    }
                });

    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Log.v("RegistActivity", "msg.what::" + msg.what);

                switch (msg.what) {
                    // On code 0, the phone number and int code saved in onClick are handed to
                    // UserSetNewPassword, and this screen finishes.
                    case 0:

                        ProgressDialogHelper.dismissProgress();

                        // Posted to the same handler, so the navigation runs on a later pass of
                        // the main loop, after the progress dialog has been dismissed.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                nextIntent = new Intent(context,
                                        UserSetNewPassword.class);

                                nextIntent.putExtra("PhoneNumber",
                                        phoneNumber);

                                nextIntent.putExtra("VerifyCode",
                                        verifyCode);

                                startActivity(nextIntent);

                                transitionType = 1;

                                finish();
                            }
                        });

                        break;

                    case 6000:

                        // The countdown keeps the verify button disabled and relabels it every
                        // second until onFinish re-enables it.
                        verifyTimer.start();

                        ProgressDialogHelper.dismissProgress();

                        CustomToast.showToasts(context, R.string.findpsw_sending_identify);

                        break;

                    default:

                        ProgressDialogHelper.dismissProgress();

                        // Re-enables the verify button that onClick disabled when it sent the
                        // request, and shows the text ErrorMessageUtil maps to the code.
                        verifyButton.setEnabled(true);

                        CustomToast.showToasts(context, ErrorMessageUtil.getErrorMessage(context, msg.what));

                        break;

                }
            }
        };

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.find_verifi:

                phoneNumber = phoneInput.getText().toString();

                // Without a network, the click does nothing, not even a toast.
                if (NetworkUtil.isNetworkAvailable(activity)) {

                    if (DataCheckUtil.isPhoneValid(phoneNumber)) {

                        InfanetteApi.getSmsVerifyCodeForForgotPwd(handler, phoneNumber, token);

                        // Disabled right after sending, so no second request can be made while
                        // this one is pending; the handler re-enables it on error or through the
                        // timer.
                        verifyButton.setEnabled(false);

                    } else {

                        CustomToast.showToasts(context, R.string.user_register_phone_error);

                    }
                }
                break;

            case R.id.find_next_step:

                String number = phoneInput.getText().toString();

                String code = verifyCodeInput.getText().toString();

                phoneNumber = number;

                // The fields are checked again in order: empty phone, then a length other than 11,
                // then an empty code. Each failing case shows its own toast and sends nothing.
                if (number.length() == 0 || number.equals("")) {

                    CustomToast.showToasts(context, R.string.findpsw_error_empty_phone);

                } else if (number.length() != 11) {

                    CustomToast.showToasts(context, R.string.findpsw_error_length_phone);

                } else {

                    if (code.length() == 0 || code.equals("")) {

                        CustomToast.showToasts(context, R.string.findpsw_error_empty_identify);

                    } else {

                        try {
                            // Integer.valueOf throws on non-digits or on values beyond int range,
                            // and the catch below handles that. Leading zeros are lost, so 012345
                            // is sent as 12345.
                            verifyCode = Integer.valueOf(verifyCodeInput.getText().toString());

                            InfanetteApi.checkSmsVerifyCodeForForgotPwd(handler, phoneNumber, verifyCode);

                        } catch (Exception e) {

                            CustomToast.showToasts(context, R.string.findpsw_error_unknow_identify);

                            e.printStackTrace();
                        }

                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from touching the button once the activity is destroyed.
        verifyTimer.cancel();
    }

    /**
     * 验证倒计时
     *
     */
    class VerifyCountDownTimer extends CountDownTimer {

        public VerifyCountDownTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            verifyButton.setEnabled(false);

            // Whole seconds, truncated: with 42 700 ms left the label shows 42, followed by the
            // unit and the re-verify text.
            verifyButton.setText(millisUntilFinished / 1000 + reverifyUnit + reverifyText);

            verifyButton.setTextColor(getResources().getColor(R.color.get_verficode_text_color));

        }

        @Override
        public void onFinish() {
            verifyButton.setEnabled(true);

            verifyButton.setText(R.string.user_verify_text_reverify);

            // Clears the background and restores the normal text colour for the re-request label.
            verifyButton.setBackgroundResource(R.color.transparent);

            verifyButton.setTextColor(getResources().getColor(R.color.text_color));

        }

    }

}
