/*
 * Runs the login screen. Two text watchers track whether the username and password fields hold
 * text and keep the login button disabled until both do. Pressing login re-checks both fields and
 * the network, then sends the credentials through InfanetteApi with the inherited handler. The
 * reply code decides what follows: 0 opens the main screen after 1.5 seconds, 6001 opens the
 * update-info screen, and other codes show a failure. The register and forgot-password links open
 * their screens without finishing this one, while the back arrow and back key both end the app.
 */
package com.garberia.infanette.user;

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
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.activity.MainActivity;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.NetworkUtil;

public class UserLoginActivity extends MyActivity implements View.OnClickListener {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView registerText;
    private TextView forgotPasswordText;
    private Button loginButton;
    private boolean usernameFilled;
    private boolean passwordFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActivityStack.getInstance().addActivity(this);

        setContentView(R.layout.acitivity_login);

        // onInitData finds the views and attaches the watchers, so it runs first; onAfterInit
        // creates the handler that the login click needs, and onInitView is empty.
        onInitData();
        onLoadData();
        onAfterInit();
        onInitView();

    }

    @Override
    protected void onLoadData() {

        TitleBarHelper.setTitleRes(activity, R.string.login);

        TitleBarHelper.showLeftLayout(activity).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // This exits the app instead of going back to a
                        // previous screen.
                        exitApp();

                    }
                });

    }

    @Override
    protected void onInitData() {

        usernameFilled = false;

        passwordFilled = false;

        usernameInput = (EditText) findViewById(R.id.username);

        passwordInput = (EditText) findViewById(R.id.password);

        registerText = (TextView) findViewById(R.id.register);

        forgotPasswordText = (TextView) findViewById(R.id.found_password);

        loginButton = (Button) findViewById(R.id.login);

        // Clicks on the two input fields reach onClick but fall through to its default branch.
        usernameInput.setOnClickListener(this);

        passwordInput.setOnClickListener(this);

        registerText.setOnClickListener(this);

        forgotPasswordText.setOnClickListener(this);

        loginButton.setOnClickListener(this);

        // Both flags are false at this point, so the button starts disabled.
        disableLoginButton();

        usernameInput.addTextChangedListener(new TextWatcher() {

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
                String username = s.toString();

                // A field counts as filled as soon as it holds any character; no length or format
                // rule applies.
                if (username.length() == 0 || username.equals("")) {

                    usernameFilled = false;

                    Log.i("username afterTex", "  hahahaaha" + usernameFilled
                            + "  " + username.length() + "  " + username);

                    disableLoginButton();

                } else {

                    usernameFilled = true;

                    Log.i("username afterTex", " heheheheh" + usernameFilled
                            + "  " + username.length() + "  " + username);

                    enableLoginButton();

                }

            }

        });

        passwordInput.addTextChangedListener(new TextWatcher() {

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
                String password = s.toString();

                if (password.length() == 0 || password.equals("")) {

                    passwordFilled = false;

                    Log.i("password afterText", " hahahaah " + passwordFilled
                            + "  " + password.length());

                    disableLoginButton();

                } else {
                    passwordFilled = true;

                    Log.i("password afterText", " hehehehe" + passwordFilled
                            + "  " + password.length());

                    enableLoginButton();

                }

            }

        });

    }

    @Override
    protected void onInitView() {

    }

    private void enableLoginButton() {

        // Enables the button only when both fields hold text; otherwise it keeps its disabled
        // state.
        if (usernameFilled && passwordFilled) {

            loginButton.setEnabled(true);

            loginButton.setClickable(true);

            loginButton.setPressed(false);

        }
    }

    private void disableLoginButton() {

        // Acts only when at least one field is empty; setPressed(true) goes with the disabled
        // look, and enableLoginButton clears it again.
        if (!(usernameFilled && passwordFilled)) {

            loginButton.setEnabled(false);

            loginButton.setClickable(false);

            loginButton.setPressed(true);

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // This screen stays in the stack under the register screen; only the exit animation is
            // applied.
            case R.id.register:

                startActivity(new Intent(context, UserRegisterActivity.class));

                transitionType = 1;

                applyExitAnimation();

                break;

            case R.id.found_password:

                startActivity(new Intent(context, UserFindPasswordActivity.class));

                transitionType = 1;

                applyExitAnimation();

                break;

            case R.id.login:

                String username = usernameInput.getText().toString();

                String password = passwordInput.getText().toString();

                // Emptiness is checked again here, and an empty username is reported before an
                // empty password.
                if (username.length() == 0 || username.equals("")) {

                    CustomToast.showToasts(context, R.string.login_error_empty_username);

                } else if (password.length() == 0 || password.equals("")) {

                    CustomToast.showToasts(context, R.string.login_error_empty_psw);

                } else {

                    // Without a network, nothing is sent and a toast asks the user to connect.
                    if (NetworkUtil.isNetworkAvailable(activity)) {

                        InfanetteApi.login(handler, context, username, password);

                    } else {

                        CustomToast.showToasts(context, R.string.checknet_nonet_to_link);
                    }

                }
                break;

            default:
                break;
        }

    }

    /**
     * ActivityStack.exitApp runs first, then System.exit(0) ends the process. Nothing after this call runs.
     */
    public void exitApp() {
        ActivityStack.getInstance().exitApp();
        System.exit(0);
    }

    @Override
    protected void onAfterInit() {

        super.onAfterInit();

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        // The success message shows first; the switch to MainActivity waits 1500
                        // ms on this handler, and then this screen finishes.
                        ProgressDialogHelper.showThenDismiss(R.string.login_success);

                        postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                Intent i = new Intent(context, MainActivity.class);
                                startActivity(i);

                                transitionType = 1;

                                applyExitAnimation();

                                finish();
                            }
                        }, 1500);

                        break;

                    case 6001:
                        // Shows the same message as code 0, but opens the update-info screen at
                        // once and leaves this screen unfinished.
                        ProgressDialogHelper.showThenDismiss(R.string.login_success);

                        Intent intent = new Intent(context, UserUpdateInfoActivity.class);

                        startActivity(intent);

                        transitionType = 1;

                        applyExitAnimation();

                        break;

                    // Code 2000 shows only the failure message, without the mapped error text that
                    // the default branch adds.
                    case 2000:
                        ProgressDialogHelper.showThenDismiss(R.string.login_failed);

                        break;

                    default:
                        ProgressDialogHelper.showThenDismiss(R.string.login_failed);

                        // The text comes from ErrorMessageUtil, looked up by the message code.
                        CustomToast.showToasts(UserLoginActivity.this.context,
                                ErrorMessageUtil.getErrorMessage(context,
                                        msg.what));
                        break;
                }
            }


        };

    }

    @Override
    public void onBackPressed() {

        // super finishes this activity first, then exitApp ends the whole process.
        super.onBackPressed();

        exitApp();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
