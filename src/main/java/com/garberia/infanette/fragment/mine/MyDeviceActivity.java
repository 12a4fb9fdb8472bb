/*
 * Shows the stored device id and MAC and lets the user unbind the device after a confirmation.
 * Confirming shows a progress dialog and calls InfanetteApi.deviceUnbind with the activity's
 * handler. Code 0 reports success, sends 998 to the search handler and finishes with result 2
 * after two seconds. Any other code reports failure.
 */
package com.garberia.infanette.fragment.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.MyDialog;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

public class MyDeviceActivity extends MyActivity implements View.OnClickListener {
    private Button unbindButton;
    private TextView deviceIdText, macText;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onAfterInit must create the handler before the dialog can be confirmed, because the
        // unbind call takes it; onSetupListeners must follow onInitView because it writes into the
        // text views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        onLoadData();
        onAfterInit();
        onInitView();
        onSetupListeners();
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        deviceIdText = (TextView) findViewById(R.id.devici_id);
        macText = (TextView) findViewById(R.id.mac_path);
        unbindButton = (Button) findViewById(R.id.unbdind);

        unbindButton.setOnClickListener(this);
    }

    @Override
    protected void onSetupListeners() {
        // Despite the name, this only fills the id and MAC texts from PrefsUtil.
        super.onSetupListeners();
        deviceIdText.setText(PrefsUtil.getDeviceId(context));
        macText.setText(PrefsUtil.getRadarWifiDeviceMac(context));
    }

    @Override
    protected void onLoadData() {
        // Sets the title and makes the title bar's left area close this screen.
        super.onLoadData();
        TitleBarHelper.setTitleRes(activity, R.string.my_device);
        TitleBarHelper.showLeftLayout(activity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unbdind:
                showUnbindDialog();
                break;
        }
    }

    private void showUnbindDialog() {
        // The created dialog is kept in the dialog field, and both buttons dismiss it through
        // MyDeviceActivity.this.dialog.
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setTitle(R.string.unbind_dialog_title);
        builder.setPositiveButton(getString(R.string.btn_sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MyDeviceActivity.this.dialog.dismiss();
                        // The progress dialog stays up until the handler replaces it with a
                        // success or failure tip.
                        ProgressDialogHelper.showProgress(context, R.string.loadingtext2);
                        InfanetteApi.deviceUnbind(handler, activity);
                    }
                });
        builder.setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MyDeviceActivity.this.dialog.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        // Handles the unbind result; the switch runs after super.dispatchMessage has delivered the
        // message.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case 0:
                        ProgressDialogHelper.showThenDismiss(R.string.main_access_success_tip);
                        // Tells the search handler with code 998, as MineFragment does, but only
                        // when a search handler is registered.
                        if (AirlinkHandlers.getInstance(context).getSearchHandler() != null) {
                            MyDeviceActivity.sendMessage(AirlinkHandlers.getInstance(context).getSearchHandler(), 998, null);
                        }
                        // The 2-second delay leaves the success tip visible. The result is set to
                        // 2 before finishing.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(2);
                                finish();
                            }
                        }, 2000);
                        break;
                    default://  其他错误
                        // Every non-zero code counts as a failure; msg.obj, when set, is shown as
                        // an extra toast.
                        ProgressDialogHelper.showThenDismiss(R.string.main_access_faile_tip);
                        if (msg.obj != null) {
                            CustomToast.showToast(context, msg.obj.toString());
                        }
                        break;
                }
            }
        };
    }

    /**
     * Works like MineFragment.sendMessage but takes a String and takes the Message from the pool
     * with Message.obtain; a null handler drops it.
     */
    public static void sendMessage(Handler handler, int what, String data) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = data;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

}
