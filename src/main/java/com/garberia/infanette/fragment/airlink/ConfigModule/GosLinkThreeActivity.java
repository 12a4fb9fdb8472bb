/*
 * Linking step that allows the countdown step only while the phone is on a matching Wi-Fi network.
 * refreshWifiState runs on every resume. It shows the current SSID and enables Next only when the
 * SSID contains "CMLamp" or "HLB-" and wifiAdmin.c() equals, ignoring case, the camera device MAC
 * stored by PrefsUtil. Because the check runs in onResume, it is redone each time the user returns
 * to this screen, for example after changing networks in system settings. Next starts
 * GosAirlinkConfigCountdownActivity and finishes this screen.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.WifiAdmin2;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.wifi.WifiInfoReader;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

public class GosLinkThreeActivity extends MyActivity {

    private TextView wifiNameText;
    private TextView wifiTipText;
    private Button nextButton;
    private LinearLayout titleBack;
    private WifiAdmin2 wifiAdmin;
    private String wifiName = "";
    private boolean wifiReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_gos_link_three);
        initTitleBar();
        onInitView();
        onInitData();
        LogUtil.log("xx", "onCreate................................ ");
    }

    @Override
    protected void onInitData() {
        // The value read here is replaced in refreshWifiState, which runs in onResume right after
        // onCreate.
        wifiName = WifiInfoReader.getCurrentSsid(activity);
    }

    private void initTitleBar() {
        //状态栏
        TitleBarHelper.setTranslucentStatusBar(activity);
        titleBack = (LinearLayout) findViewById(R.id.link_three_title_back);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionType = 2;
                finish();
            }
        });
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        nextButton = (Button) findViewById(R.id.link_three_btnNext);
        // Next stays disabled until refreshWifiState finds a matching network and value.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished, so Back from the countdown screen does not return here.
                startActivityAndFinish(context, GosAirlinkConfigCountdownActivity.class);
            }
        });
        wifiNameText = (TextView) findViewById(R.id.link_three_wifi_name);
        wifiTipText = (TextView) findViewById(R.id.link_three_wifi_tip);
    }

    private void refreshWifiState() {
        // A new WifiAdmin2 is built on every refresh rather than kept from an earlier pass.
        wifiAdmin = new WifiAdmin2(context);
        wifiName = WifiInfoReader.getCurrentSsid(activity);
        // Example: with SSID HLB-01, the text is the link_wifi_tip_1 string followed by "HLB-01"
        // in quotes.
        wifiNameText.setText(getResources().getString(R.string.link_wifi_tip_1) + "\"" + wifiName + "\"");
        LogUtil.log("xx", "loadWifi  wifiMac     " + wifiAdmin.c() + " sp mac " + PrefsUtil.getCameraDeviceMac(context));
        // contains() matches anywhere in the name. "HLB-01" and "xCMLamp2" both pass; "HomeNet"
        // falls to the last branch, which disables Next without a toast.
        if (wifiName.contains("CMLamp") || wifiName.contains("HLB-")) {
            // The comparison ignores case, so values that differ only in upper versus lower hex
            // letters still match.
            if (wifiAdmin.c().equalsIgnoreCase(PrefsUtil.getCameraDeviceMac(context))) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.img_bg_shape));
                wifiTipText.setText(getResources().getString(R.string.link_wifi_tip_3));
            } else {
                // The toast appears only when the name matches but the value differs, and it
                // appears again on each resume while that stays true.
                CustomToast.showToasts(context, R.string.scan_wifimac_error);
                nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.img_bg_shape_unable));
                nextButton.setEnabled(false);
                wifiTipText.setText(getResources().getString(R.string.link_wifi_tip_2));
            }
        } else {
            nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.img_bg_shape_unable));
            nextButton.setEnabled(false);
            wifiTipText.setText(getResources().getString(R.string.link_wifi_tip_2));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("xx", "onResume................................ ");
        refreshWifiState();
    }
}
