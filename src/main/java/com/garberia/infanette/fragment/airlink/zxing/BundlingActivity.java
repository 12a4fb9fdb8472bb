/*
 * Confirmation screen that binds the scanned device to the signed-in member. The device
 * identifiers arrive as intent extras, and the tip text shows the radar Wi-Fi MAC. The confirm
 * button posts that MAC to the DeviceBinding service on a worker thread, which reports back
 * through the handler built in onAfterInit. Code 0 comes after the identifiers are saved to
 * preferences and opens the success screen; code 4003 shows an error toast and closes this screen
 * 1.8 seconds later.
 */
package com.garberia.infanette.fragment.airlink.zxing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.HttpClient;
import com.garberia.infanette.web.NetworkUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class BundlingActivity extends MyActivity implements View.OnClickListener {
    /**
     * Set from intent extras in onInitView; all five are saved to preferences only after a
     * successful bind, and only radarWifiDeviceMac is sent to the server.
     */
    private String deviceCode;
    private String deviceCamDid;
    private String cameraDeviceMac;
    private String radarBleDeviceMac;
    private String radarWifiDeviceMac;
    private Button confirmButton;
    private TextView cancelButton;
    private TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_qr_bind);
        // onAfterInit runs last, so handler stays null until onCreate finishes; clicks are only
        // dispatched after that, when bindDevice has a handler to report to.
        onLoadData();
        onInitView();
        onInitData();
        onAfterInit();
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        TitleBarHelper.setTitle(activity, "");
    }

    @Override
    protected void onInitView() {
        Intent intent = getIntent();
        deviceCode = intent.getStringExtra("deviceCode");
        deviceCamDid = intent.getStringExtra("deviceCamDid");
        cameraDeviceMac = intent.getStringExtra("cameraDeviceMac");
        radarBleDeviceMac = intent.getStringExtra("radarBleDeviceMac");
        radarWifiDeviceMac = intent.getStringExtra("radarWifiDeviceMac");

        tipView = (TextView) findViewById(R.id.bundling_id);
        cancelButton = (TextView) findViewById(R.id.bundling_cancel);
        confirmButton = (Button) findViewById(R.id.bundling_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        tipView.setText(getString(R.string.main_binddevice_tip2) + "mac:"
                + radarWifiDeviceMac
                + getString(R.string.main_binddevice_tip3));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bundling_confirm:
                // The progress dialog shown here is dismissed by the handler when any result
                // message arrives.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    ProgressDialogHelper.showProgress(context,
                            R.string.loadingtext2);
                    bindDevice(handler, context, radarWifiDeviceMac);
                } else {
                    CustomToast.showToasts(context,
                            R.string.checknet_nonet_to_link);
                    // 没有网络
                }
                break;
            case R.id.bundling_cancel:
                transitionType = 2;
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed for every message code, and every path through bindDevice ends in
                // sendResult, so the dialog closes on success and failure alike.
                ProgressDialogHelper.dismissProgress();
                switch (msg.what) {
                    case 0:
                        startActivityAndFinish(context,
                                BundlingSuceedActivity.class);
                        break;
                    case 4003:
                        // obj holds the server's msg text when the service replied with a nonzero
                        // ret, and null when the request or its parsing failed, which falls back
                        // to a fixed string.
                        if (msg.obj != null) {
                            String alertString = (String) msg.obj;
                            CustomToast.showToasts(activity, alertString);
                        } else {
                            CustomToast.showToasts(activity,
                                    R.string.main_binddevice_tip6);
                        }
                        // Finishing is delayed 1800 ms, so the screen stays open while the toast
                        // shows.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                transitionType = 2;
                                finish();
                            }
                        }, 1800);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds the request body as a JSON object of member id, client key and MAC, wraps it as the
     * single dataJson parameter, and calls the service off the main thread. Each outcome is
     * reported as one message: 0 when ret is 0, 4003 with the server msg for any other ret, and
     * 4003 with null when the reply is missing, cannot be parsed, lacks ret or msg, or the thread
     * cannot be started.
     */
    public void bindDevice(final Handler handler, final Context context,
                           final String mac) {
        try {
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("member_id", PrefsUtil.getMemberId(context));
                        params.put("client_key", PrefsUtil.getClientKey(context));
                        params.put("mac", mac);
                        String datajson = new JSONObject(params).toString();
                        HashMap<String, String> PARAMS = new HashMap<String, String>();
                        PARAMS.put("dataJson", datajson);
                        LogUtil.debug("DeviceBinding date", mac);
                        String resultStr = HttpClient.request(
                                "DeviceBinding", PARAMS);
                        LogUtil.debug("DeviceBinding resultStr", resultStr);
                        // 处理网络请求的结果
                        if (resultStr != null) {
                            try {
                                JSONObject json = new JSONObject(resultStr);
                                // getInt and getString throw when ret or msg is absent; the catch
                                // below turns that into a 4003 with no text.
                                int ret = json.getInt("ret");
                                String msg = json.getString("msg");
                                if (ret == 0) {
                                    // 跳转到绑定提示页，再返回到主界面
                                    PrefsUtil.setDeviceId(context, deviceCode);
                                    PrefsUtil.setDeviceCamDid(context, deviceCamDid);
                                    PrefsUtil.setCameraDeviceMac(context, cameraDeviceMac);
                                    PrefsUtil.setRadarBleDeviceMac(context, radarBleDeviceMac);
                                    PrefsUtil.setRadarWifiDeviceMac(context, radarWifiDeviceMac);
                                    PrefsUtil.setBindDevice(context, true);
                                    sendResult(handler, 0, "");
                                } else {
                                    sendResult(handler, 4003, msg);
                                }
                            } catch (Exception e) {
                                sendResult(handler, 4003, null);
                            }
                        } else {
                            // No reply body is a failure too.
                            sendResult(handler, 4003, null);
                        }
                    } catch (Exception e) {
                        sendResult(handler, 4003, null);
                    }
                }
            });
        } catch (Exception e) {
            // Covers a failure to start the worker, so the caller still gets a 4003 and the
            // progress dialog is closed.
            sendResult(handler, 4003, null);
        }
    }

    /**
     * Takes a pooled Message; when handler is null the result is dropped and nothing is posted.
     */
    public void sendResult(Handler handler, int what, String obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

}
