/*
 * Base activity for the device configuration screens. It passes the Gizwits SDK's onboarding
 * callback to an overridable hook and holds the bound BLE service. On every resume it registers
 * sdkListener with the SDK on a worker thread, so subclasses receive didSetDeviceOnboarding
 * results through onOnboardingResult. bleConnection fills bleService when binding completes and
 * clears it on disconnect. unbindAndStopService undoes both the binding and the service start.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.garberia.infanette.fragment.airlink.CommonModule.GosBaseActivity;
import com.garberia.infanette.fragment.airlink.ble.BluetoothLeService;
import com.garberia.infanette.util.ThreadUtil;

public class GosConfigModuleBaseActivity extends GosBaseActivity {
    public BluetoothLeService bleService;

    private GizWifiSDKListener sdkListener = new GizWifiSDKListener() {

        @Override
        public void didSetDeviceOnboarding(
                GizWifiErrorCode result, String mac,
                String did, String productKey) {
            onOnboardingResult(result, mac, did, productKey);
        }
    };

    /**
     * Empty hook. A subclass overrides it to act on the result, MAC, did and product key that the
     * SDK reports through sdkListener.
     */
    protected void onOnboardingResult(
            GizWifiErrorCode result, String mac,
            String did, String productKey) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ThreadUtil runs the registration off the main thread. Because it is repeated on every
        // resume, this activity becomes the SDK listener again after another screen has set its
        // own.
        ThreadUtil.startThread(new Runnable() {
            @Override
            public void run() {
                GizWifiSDK.sharedInstance().setListener(sdkListener);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button closes the screen. The item is still passed to the
            // superclass afterwards, so its handling applies as well.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * unbindService is called also before the service connected or after it was lost, as the
     * binding is still registered then; its exceptions (nothing bound) are swallowed, so
     * stopService below always runs.
     */
    public void unbindAndStopService(Context con) {
        try {
            con.unbindService(bleConnection);
        } catch (Exception e) {
        }
        stopService(new Intent(this, BluetoothLeService.class));
    }

    public final ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be BluetoothLeService.LocalBinder; any other binder
            // type throws ClassCastException here.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            Log.e("gh", "ServiceConnection..1///////////");
            // If initialization fails, the screen closes, but bleService keeps the reference set
            // on the line above.
            if (!bleService.initialize()) {
                Log.e("gh", "ServiceConnection..2///////////");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The null check makes a second disconnect harmless.
            if (bleService != null) {
                Log.e("gh", "ServiceConnection...3///////////");
                // The service is closed before the reference is dropped, so nothing can reach the
                // closed instance through this field afterwards.
                bleService.close();
                bleService = null;
            }
        }
    };
}
