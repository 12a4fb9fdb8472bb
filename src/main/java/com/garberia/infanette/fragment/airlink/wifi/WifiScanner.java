/*
 * Singleton that polls Wi-Fi scan results every two seconds on its own HandlerThread and reports
 * to a caller's Handler when networks containing GosBaseActivity.ssidPrefix are present. start
 * stops any earlier scan, stores the context and handler, starts a new thread and posts
 * scanRunnable to it. Each run rebuilds foundSsids from WifiInfoReader.getScanResults, sends
 * message 999 if at least one name matches, and then reposts itself. stop removes the pending run
 * and quits the thread's looper.
 */
package com.garberia.infanette.fragment.airlink.wifi;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garberia.infanette.fragment.airlink.CommonModule.GosBaseActivity;
import com.garberia.infanette.fragment.airlink.wifi.WifiInfoReader;
import com.garberia.infanette.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI扫描
 */
public class WifiScanner {
    /**
     * Created eagerly. All callers share this single instance, including its context, handler and
     * thread.
     */
    private static WifiScanner instance = new WifiScanner();

    public static WifiScanner getInstance() {
        return instance;
    }


    private Context context;
    /**
     * Cleared at the start of every pass, so it holds only the matches from the latest scan.
     */
    private ArrayList<String> foundSsids = new ArrayList<String>();
    NotificationManager notificationManager;
    private ScanHandler scanHandler;

    /**
     * Scans run on a background HandlerThread, not the main thread. Message 999 goes to handler.
     * A scan already running is stopped first.
     */
    public void start(Context con, Handler handler) {
        // Stopping first keeps two threads from polling at once.
        stop();
        context = con;
        this.handler = handler;
        HandlerThread handlerThread = new HandlerThread("looperwifi");
        handlerThread.start();
        scanHandler = new ScanHandler(handlerThread.getLooper());
        scanHandler.post(scanRunnable);
    }

    /**
     * Cancels the pending repeat scan and ends the scan thread.
     */
    public void stop() {
        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanRunnable);
            // Quitting the looper discards queued runs and ends the thread created in start.
            scanHandler.getLooper().quit();
        }
    }

    /**
     * Adds no message handling of its own; it only serves to post scanRunnable onto the scan
     * thread's looper.
     */
    class ScanHandler extends Handler {

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private Handler handler;

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // With a null context the run does nothing and does not reschedule itself, so polling
            // stops.
            if (context != null) {
                foundSsids.clear();
                List<ScanResult> scanResults = WifiInfoReader.getScanResults(context);
                LogUtil.log("xx", "扫描WIFI " + scanResults);
                if (scanResults != null) {
                    int alphaCount = 0;
                    for (ScanResult result : scanResults) {
                        String ssid = result.SSID;
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Keeps names containing the prefix and longer than it, so the bare prefix
                        // is ignored; a name already kept is skipped.
                        if (ssid.contains(GosBaseActivity.ssidPrefix) && ssid.length() > GosBaseActivity.ssidPrefix.length() && !foundSsids.contains(ssid)) {
                            foundSsids.add(ssid);
                            LogUtil.log("xx", "扫描WIFI add");
                            alphaCount++;
                        }

                    }
                }
                // The caller is told only that at least one match exists in this pass. A pass with
                // no matches sends nothing, and while matches stay visible, 999 is sent again
                // roughly every two seconds.
                if (handler != null && foundSsids.size() > 0) {
                    handler.sendEmptyMessage(999);
                }
                //开始scanRunnable做延时2S的执行
                scanHandler.postDelayed(scanRunnable, 2000);
            }

        }
    };

}
