/*
 * Drives phone-number registration in two server round trips: the user enters an 11-character
 * phone number and asks for an SMS code, then submits the code to be checked. Both calls run on a
 * background thread through ThreadUtil and report back only through sendResultMessage. The integer
 * they post lands in the handler built in onAfterInit, which starts the 60-second countdown, shows
 * an error, or opens UserSetPwdActivity. The phoneNumber and verifyCode fields are written by the
 * click handler before a request and read again when the success message arrives. onCreate calls
 * onAfterInit first, so the handler exists before any request can post to it.
 */
package com.garberia.infanette.user;

import android.content.Context;
import android.content.DialogInterface;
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
import com.garberia.infanette.omeview.MyDialog;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.DataCheckUtil;
import com.garberia.infanette.web.HttpClient;
import com.garberia.infanette.web.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description:注册页面</p>
 */
public class UserRegisterActivity extends MyActivity implements View.OnClickListener {

    /**
     * Unit text placed between the remaining seconds and the reverify text on each countdown tick;
     * loaded in onInitData.
     */
    private String reverifyUnit;
    /**
     * "重新获取"
     **/
    private String reverifyText;
    /**
     * 倒计时
     */
    private CodeCountdownTimer countDownTimer;
    private EditText phoneEditText, verifyCodeEdit;
    /**
     * Last phone number read from the input on a click; the success branch of the handler forwards
     * it to the next screen.
     */
    private String phoneNumber;
    /**
     * Code parsed as an int in the next-step click and forwarded as the VerifyCode extra; leading
     * zeros are lost, so "0123" is stored as 123.
     */
    private int verifyCode;
    /**
     * 标志手机号是否可用
     */
    private boolean phoneValid;
    /**
     * 标志验证码是否可用
     */
    private boolean codeValid;
    /**
     * 获取验证码按钮
     */
    private TextView getCodeView;
    private Button nextButton;
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_register);
        // Runs before view setup so that the handler receiving every result message is assigned
        // first.
        onAfterInit();
        onInitData();
        onInitView();
        onLoadData();

    }

    @Override
    protected void onInitData() {
        reverifyUnit = getResources().getString(R.string.user_verify_btn_reverify_unit);
        reverifyText = getResources().getString(R.string.user_verify_btn_reverify);
        // 60 seconds in total with a tick each second; it is started only when a code request
        // succeeds and is cancelled in onDestroy.
        countDownTimer = new CodeCountdownTimer(60 * 1000, 1000);
    }

    @Override
    protected void onInitView() {
        phoneEditText = (EditText) findViewById(R.id.regis_phone_num);
        verifyCodeEdit = (EditText) findViewById(R.id.verification_code);
        getCodeView = (TextView) findViewById(R.id.get_verification);
        nextButton = (Button) findViewById(R.id.next_step);
        getCodeView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Both flags start false, so the next-step button stays disabled until each field has text
        // and the phone number has exactly 11 characters.
        phoneValid = false;
        codeValid = false;

        //默认下一步是不可点击的
        disableSubmit();

        phoneEditText.addTextChangedListener(new TextWatcher() {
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
                Log.i("afterTextChanged  ", userNameValue + " hahahahahahahahah " + userNameValue.length());
                // Only a length of exactly 11 characters passes; digits are not checked here,
                // because the get-code click checks the number with DataCheckUtil.
                if (userNameValue.length() == 0 || userNameValue.length() != 11 || userNameValue.equals("")) {
                    getCodeView.setEnabled(false);
                    phoneValid = false;
                    disableSubmit();
                } else {
                    // The get-code view is enabled directly here, whatever the code field holds,
                    // so a code can be requested before one is typed.
                    getCodeView.setEnabled(true);
                    getCodeView.setTextColor(getResources().getColor(R.color.text_color));
                    phoneValid = true;
                    enableSubmit();
                }
            }

        });
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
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
                // Any non-empty code counts here; whether it is numeric is found out only when the
                // next-step click parses it.
                if (userPswvalue.length() == 0 || userPswvalue.equals("")) {
                    codeValid = false;
                    disableSubmit();
                } else {
                    codeValid = true;
                    enableSubmit();
                }
            }
        });
    }

    /**
     * Acts only when both flags are true, so a call with one field still invalid changes nothing;
     * it also re-enables and recolors the get-code view.
     */
    private void enableSubmit() {
        if (codeValid && phoneValid) {
            getCodeView.setEnabled(true);
            getCodeView.setTextColor(getResources().getColor(R.color.text_color));
            nextButton.setEnabled(true);
            nextButton.setClickable(true);
            nextButton.setPressed(false);
        }
    }

    /**
     * Mirror of enableSubmit: when either flag is false it disables the next button and also the
     * get-code view, so emptying the code field greys out the get-code view as well.
     */
    private void disableSubmit() {
        if (!codeValid || !phoneValid) {
            getCodeView.setEnabled(false);
            getCodeView.setTextColor(getResources().getColor(R.color.get_verficode_text_color));
            nextButton.setEnabled(false);
            nextButton.setClickable(false);
            nextButton.setPressed(true);
        }
    }

    @Override
    protected void onLoadData() {
        TitleBarHelper.setTitleRes(activity, R.string.register_page);
        TitleBarHelper.showLeftLayout(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow opens the login screen and closes this one, with transitionType 2
                // as on the other backward paths.
                intent = new Intent(context, UserLoginActivity.class);
                startActivity(intent);
                transitionType = 2;
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verification://获取验证码
                phoneNumber = phoneEditText.getText().toString();
                // Without a network the tap does nothing and shows no toast.
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (DataCheckUtil.isPhoneValid(phoneNumber)) {
                        // The inherited token value is sent as the ip parameter of the request.
                        requestVerifyCode(phoneNumber, token);
                        // Disabled straight away so repeated taps cannot start more requests; the
                        // handler enables it again on code 25 or on any error, while on 6000 the
                        // countdown keeps it disabled.
                        getCodeView.setEnabled(false);
                    } else {
                        CustomToast.showToasts(context, R.string.user_register_phone_error);
                    }
                }
                break;
            case R.id.next_step://下一步
                String phoneValue = phoneEditText.getText().toString();
                String verificationCodeValue = verifyCodeEdit.getText().toString();
                this.phoneNumber = phoneValue;
                // Checks run in order and stop at the first failure: empty phone, wrong length,
                // then empty code. For example, a 10-character number shows the length toast even
                // when the code is empty.
                if (phoneValue.length() == 0 || phoneValue.equals("")) {
                    CustomToast.showToasts(context, R.string.findpsw_error_empty_phone);
                } else if (phoneValue.length() != 11) {
                    CustomToast.showToasts(context, R.string.findpsw_error_length_phone);
                } else if (verificationCodeValue.length() == 0 || verificationCodeValue.equals("")) {
                    CustomToast.showToasts(context, R.string.findpsw_error_empty_identify);
                } else {
                    try {
                        // Integer.valueOf throws for text that is not an integer or that exceeds
                        // the int range, such as "12a4"; the catch turns that into the
                        // unknown-code toast and sends no request.
                        verifyCode = Integer.valueOf(verifyCodeEdit.getText().toString());
                        checkVerifyCode(phoneNumber, verifyCode);
                    } catch (Exception e) {
                        CustomToast.showToasts(context,
                                R.string.findpsw_error_unknow_identify);
                        e.printStackTrace();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * 验证码倒计时
     */
    class CodeCountdownTimer extends CountDownTimer {

        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Shows the whole seconds left by integer division, so 45300 ms gives 45 followed by the
         * unit and reverify strings; disabling on every tick keeps the view off even if a text
         * watcher enabled it in the meantime.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            getCodeView.setEnabled(false);
            getCodeView.setText(millisUntilFinished / 1000 + reverifyUnit + reverifyText);
            getCodeView.setTextColor(getResources().getColor(R.color.get_verficode_text_color));
        }

        @Override
        public void onFinish() {
            getCodeView.setEnabled(true);
            getCodeView.setText(R.string.user_verify_text_reverify);
            getCodeView.setBackgroundResource(R.color.transparent);
            getCodeView.setTextColor(getResources().getColor(R.color.text_color));
        }

    }

    /**
     * 获取手机验证码
     *
     * @param phoneNumber
     */
    private void requestVerifyCode(final String phoneNumber, final String ip) {
        // Result codes posted to the handler: 6000 when the code was sent, the server's err_code
        // on refusal, and 2000 for no response, unparsable JSON or any exception.
        try {
            // The handler dismisses this progress dialog for every code it receives, and each path
            // below ends by posting a message.
            ProgressDialogHelper.showProgress(UserRegisterActivity.this,
                    R.string.user_register_dialog_tv_title);
            // The HTTP call runs off the main thread, and its results reach the UI only through
            // the handler.
            ThreadUtil.startThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("phoneNumber", phoneNumber);
                        map.put("ip", ip);
                        Log.d("UserRegisterActivity:", "GetSMSVerifyCodeForRegister PARAMS  " + map.toString());
                        String resultStr = HttpClient.request("GetSMSVerifyCodeForRegister", map);
                        Log.d("UserRegisterActivity:", "GetSMSVerifyCodeForRegister PARAMS  " + map.toString());
                        if (resultStr != null) {
                            try {
                                JSONObject obj = new JSONObject(resultStr);
                                int ret = obj.getInt("ret");
                                // getInt throws JSONException when ret or err_code is missing, so
                                // a reply that lacks either is reported as 2000.
                                int err_code = obj.getInt("err_code");
                                if (ret == 0) {
                                    // 6000 rather than 0 marks a sent code, because 0 already
                                    // means a checked code in the shared handler.
                                    sendResultMessage(6000);
                                } else
                                    sendResultMessage(err_code);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendResultMessage(2000);
                            }
                        } else {
                            sendResultMessage(2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResultMessage(2000);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures while showing the dialog or starting the thread; that message is
            // posted from the calling thread.
            sendResultMessage(2000);
        }
    }

    /**
     * Offers to go to login or to stay. The login button closes this screen with transitionType 2,
     * and cancel only dismisses the dialog so another number can be entered.
     */
    public void showRegisteredDialog(final Context context, int message) {
        MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.create();
        builder.setTitle(message);
        builder.setPositiveButton(R.string.user_register_dialog_btn_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                intent = new Intent(context, UserLoginActivity.class);
                startActivity(intent);
                dialog.dismiss();
                transitionType = 2;
                finish();
            }
        });

        builder.setNegativeButton(R.string.user_register_dialog_btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 发送msg消息
     *
     * @param what
     */
    public void sendResultMessage(int what) {
        // Message.obtain takes a message from the pool; the handler field must already be set,
        // which onCreate ensures by calling onAfterInit first.
        Message msg = Message.obtain();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * 验证效验码
     *
     * @param phoneNumber
     * @param verifyCode
     */
    public void checkVerifyCode(final String phoneNumber, final int verifyCode) {
        // Same result protocol as requestVerifyCode, except that success posts 0, which the
        // handler answers by opening the password screen.
        try {
            ProgressDialogHelper.showProgress(UserRegisterActivity.this,
                    R.string.processing);
            ThreadUtil.startThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("phoneNumber", phoneNumber);
                                // The code is sent as an int, exactly as parsed from the input.
                                map.put("verifyCode", verifyCode);
                                Log.d("UserRegisterActivity:", "GetSMSVerifyCodeForRegister PARAMS " + map.toString());
                                String resultStr = HttpClient.request("CheckSMSVerifyCodeForRegister", map);
                                Log.d("UserRegisterActivity:", "GetSMSVerifyCodeForRegister resultStr " + resultStr);
                                if (resultStr != null) {
                                    try {
                                        JSONObject obj = new JSONObject(resultStr);
                                        int ret = obj.getInt("ret");
                                        int err_code = obj.getInt("err_code");
                                        if (ret == 0) {
                                            sendResultMessage(0);
                                        } else {
                                            sendResultMessage(err_code);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        sendResultMessage(2000);
                                    }
                                } else {
                                    sendResultMessage(2000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendResultMessage(2000);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            sendResultMessage(2000);
        }
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        // Created on the main thread during onCreate, so handleMessage runs there and may touch
        // views even though results are posted from worker threads.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Log.v("RegistActivity", "msg.what::" + msg.what);
                switch (msg.what) {
                    case 0:
                        // 验证成功
                        ProgressDialogHelper.dismissProgress();
                        // Posted as a separate runnable so the screen change happens after this
                        // message is handled; it reads phoneNumber and verifyCode as the next-step
                        // click set them.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                intent = new Intent(context, UserSetPwdActivity.class);
                                intent.putExtra("PhoneNumber", phoneNumber);
                                intent.putExtra("VerifyCode", verifyCode);
                                startActivity(intent);
                                transitionType = 1;
                                finish();
                            }
                        });
                        break;
                    // 手机号已注册
                    case 25:
                        // Server error code 25 re-enables the get-code view and shows the dialog
                        // that offers login, instead of a toast.
                        ProgressDialogHelper.dismissProgress();
                        getCodeView.setEnabled(true);
                        showRegisteredDialog(context, R.string.user_error_verify_phone_regesited_error);
                        break;
                    case 6000:
                        //验证码获取成功开始计时
                        countDownTimer.start();
                        ProgressDialogHelper.dismissProgress();
                        CustomToast.showToasts(context, R.string.findpsw_sending_identify);
                        break;
                    default:
                        // Every other code, including 2000 and any other server err_code,
                        // re-enables the get-code view and shows the text that ErrorMessageUtil
                        // maps to that code.
                        ProgressDialogHelper.dismissProgress();
                        getCodeView.setEnabled(true);
                        CustomToast.showToasts(
                                context,
                                ErrorMessageUtil.getErrorMessage(context, msg.what));
                        break;
                }
            }

            ;
        };

    }

    @Override
    public void onBackPressed() {
        // transitionType is set to 2 after super.onBackPressed, matching the other paths that
        // leave toward login.
        super.onBackPressed();
        transitionType = 2;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update the view once the screen is gone.
        countDownTimer.cancel();
    }
}
