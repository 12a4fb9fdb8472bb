/*
 * Gathers display, storage, app and device facts into static fields in one call to init, which
 * sets initialized only at its end. init reads screen metrics and makes four storage directories.
 * It then reads string resources, the version, the launcher activity name, a device serial found
 * through a chain of fallbacks, and a model string. Each step writes its own fields and does not
 * depend on the others.
 */
package com.garberia.infanette.fragment.main.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garberia.infanette.R;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class DeviceInfo {
    // Initialization
    public static boolean enabled = true;
    /**
     * Set true only on the last line of init, so an exception escaping partway leaves it false.
     */
    private static boolean initialized = false;

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float screenDensity = 1;
    private static int screenDensityDpi = 0;

    private static String launcherActivity = "";
    private static String deviceSerial = "";
    private static String deviceModel = "";

    private static String photoDir = "";
    private static String imageDir = "";
    private static String logDir = "";
    private static String fileDir = "";

    private static String facebookId = "";
    private static String gcmSenderId = "";

    private static String packageName = "";
    private static String appName = "";
    private static String versionName = "";
    private static int versionCode = 0;

    private static String aesKey = "1234567890abcdef1234567890abcdef";
    private static String aesIv = "12345678901234567890123456789012";
    private static String hmacKey = "12345678901234567890123456789012";
    private static String encodedString = "63704c4e6c526c416f35495a434a54366c7a7675587245484338697954656f677332786836485736474c493d0a";

    public static void init(Context context) {
        // Get Display Metrics
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
        screenDensityDpi = metrics.densityDpi;

        // Storage Path
        photoDir = Environment.getExternalStorageDirectory() + "/DCIM/FreeMan/";
        File pDir = new File(photoDir);
        if (!pDir.exists()) {
            pDir.mkdir();
        }

        // getExternalFilesDir returns null when shared storage is unavailable. The concatenation
        // then yields a relative "null/Image/" path, and the same holds for the two paths below.
        imageDir = context.getExternalFilesDir(null) + "/Image/";
        File iDir = new File(imageDir);
        if (!iDir.exists()) {
            iDir.mkdir();
        }

        logDir = context.getExternalFilesDir(null) + "/Log/";
        File lDir = new File(logDir);
        if (!lDir.exists()) {
            lDir.mkdir();
        }

        fileDir = context.getExternalFilesDir(null) + "/File/";
        File fDir = new File(fileDir);
        if (!fDir.exists()) {
            fDir.mkdir();
        }

        facebookId = context.getString(R.string.facebook_id);

        gcmSenderId = context.getString(R.string.gcm_senderid);

        // Get Package Name
        packageName = context.getPackageName();

        // Get App Name
        appName = context.getString(R.string.app_name);

        // Package Manager
        try {
            // If the package lookup fails, the version falls back to "0" and 0.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0";
            versionCode = 0;
        }

        // Launcher Activity
        final PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
        // This takes the first launcher activity whose package matches this app, compared ignoring
        // case. If none matches, launcherActivity stays "".
        for (ResolveInfo app : launchables) {
            if (app.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                launcherActivity = app.activityInfo.name;
                break;
            }
        }

        // Device Serial Number
        try {
            // Fallback chain: Build.SERIAL, then the telephony device ID, then ANDROID_ID, then a
            // random UUID. Each step swallows its exceptions, such as a missing permission, so the
            // next step runs. A value equal to the literal on the last check is replaced like an
            // empty one. The UUID is new on every init call.
            deviceSerial = Build.SERIAL;
        } catch (Exception ex) {
        }
        if (deviceSerial == null || deviceSerial.equals("")) {
            try {
                deviceSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception ex) {
            }
        }
        if (deviceSerial == null || deviceSerial.equals("")) {
            try {
                deviceSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ex) {
            }
        }
        if (deviceSerial == null || deviceSerial.equals("") || deviceSerial.equals("9774d56d682e549c")) {
            try {
                deviceSerial = UUID.randomUUID().toString();
            } catch (Exception ex) {
            }
        }

        // Device Model
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the maker name, because startsWith is case-sensitive. Manufacturer
        // "Maker" with model "Maker X1" gives "Maker X1", while model "X1" gives "Maker X1". A
        // null manufacturer leaves the model alone.
        if (manufacturer != null) {
            if (model != null && model.startsWith(manufacturer)) {
                deviceModel = model;
            } else {
                deviceModel = manufacturer + " " + model;
            }
        } else {
            deviceModel = model;
        }

        initialized = true;
    }
}
