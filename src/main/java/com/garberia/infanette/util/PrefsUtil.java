/*
 * Reads and writes the private SharedPreferences file "Infanette". Every setter commits
 * synchronously and returns the commit result. Getters return -1 for ints and "" or null for
 * strings when a key is unset, and isLoggedIn treats a null client key or member id -1 as logged
 * out. clearLoginData and clearDeviceMacs reset groups of entries to those defaults through the
 * individual setters.
 */
package com.garberia.infanette.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

/**
 * 配置文件读取工具类
 */
public class PrefsUtil {

    /**
     * Android keeps one SharedPreferences instance per file name in a process, so every helper
     * here reads and writes the same store.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Infanette", Context.MODE_PRIVATE);
    }

    public static String getClientKey(Context context) {
        // Returns null when the key is unset or was cleared with putString(null), which removes
        // the key. isLoggedIn depends on this null.
        return prefs(context).getString("clientKey", null);
    }


    public static boolean setClientKey(Context context, String clientKey) {
        Editor editor = prefs(context).edit();
        // commit writes to disk on the calling thread and returns false if the write fails.
        return editor.putString("clientKey", clientKey).commit();
    }


    public static boolean setUserName(Context context, String userName){
        Editor editor = prefs(context).edit();
        return editor.putString("userName", userName).commit();
    }

    public static int getMemberId(Context context) {
        // -1 is the "no member" value that isLoggedIn and clearLoginData use.
        return prefs(context).getInt("memberId", -1);
    }

    public static boolean setMemberId(Context context, int memberId) {
        Editor editor = prefs(context).edit();
        return editor.putInt("memberId", memberId).commit();
    }



    public static boolean setFamilyId(Context context, int familyId) {
        Editor editor = prefs(context).edit();
        // Keys are case-sensitive, so a reader must use "FamilyId" spelled exactly like this.
        return editor.putInt("FamilyId", familyId).commit();
    }


    public static boolean setDays(Context context, int days) {
        Editor editor = prefs(context).edit();
        return editor.putInt("Days", days).commit();
    }

    public static boolean setWeight(Context context, String weight) {
        Editor editor = prefs(context).edit();
        return editor.putString("Weight", weight).commit();
    }

    public static boolean setTemperature(Context context, String temperature) {
        Editor editor = prefs(context).edit();
        return editor.putString("Temperature", temperature).commit();
    }

    public static int getReteHeart(Context context) {
        return prefs(context).getInt("ReteHeart", -1);
    }

    public static boolean setReteHeart(Context context, int reteHeart) {
        Editor editor = prefs(context).edit();
        return editor.putInt("ReteHeart", reteHeart).commit();
    }

    public static int getRateResp(Context c) {
        return prefs(c).getInt("RateResp", -1);
    }

    public static boolean setRateResp(Context c, int rateAP) {
        Editor editor = prefs(c).edit();
        return editor.putInt("RateResp", rateAP).commit();
    }

    public static String getBitmapEquse(Context c) {
        return prefs(c).getString("BitmapEquse", null);
    }

    public static boolean setBitmapEquse(Context c, String arr) {
        Editor editor = prefs(c).edit();
        return editor.putString("BitmapEquse", arr).commit();
    }

    public static String getExpirationDate(Context c){
        // The default is "", not null, so callers can't tell an unset date from one cleared to "".
        return prefs(c).getString("expiration_date", "");
    }

    public static boolean setExpirationDate(Context c, String expirationDateStr){
        Editor editor = prefs(c).edit();
        return editor.putString("expiration_date", expirationDateStr).commit();
    }

    public static boolean getOpenApp(Context c){
        // Defaults to true when unset, and clearLoginData sets it back to true.
        return prefs(c).getBoolean("OpenApp", true);
    }

    public static boolean setOpenApp(Context c, boolean openApp){
        Editor editor = prefs(c).edit();
        return editor.putBoolean("OpenApp", openApp).commit();
    }

    public static boolean isBindDevice(Context c){
        // The key string must match exactly in every reader and writer, or they see separate
        // entries.
        return prefs(c).getBoolean("BindDivice", false);
    }

    public static boolean setBindDevice(Context c, boolean bindDevice){
        Editor editor = prefs(c).edit();
        return editor.putBoolean("BindDivice", bindDevice).commit();
    }

    public static String getDeviceId(Context c){
        return prefs(c).getString("DeviceId", "");
    }

    public static boolean setDeviceId(Context c, String deviceId){
        Editor editor = prefs(c).edit();
        return editor.putString("DeviceId", deviceId).commit();
    }

    public static String getCameraDeviceMac(Context c){
        return prefs(c).getString("CameraDeviceMac", "");
    }

    public static boolean setCameraDeviceMac(Context c, String cameramac){
        Editor editor = prefs(c).edit();
        return editor.putString("CameraDeviceMac", cameramac).commit();
    }

    public static String getRadarBleDeviceMac(Context c){
        return prefs(c).getString("RadarBleDeviceMac", "");
    }

    public static boolean setRadarBleDeviceMac(Context c, String radarbledevicemac){
        Editor editor = prefs(c).edit();
        return editor.putString("RadarBleDeviceMac", radarbledevicemac).commit();
    }

    public static String getRadarWifiDeviceMac(Context c){
        return prefs(c).getString("RadarWifiDeviceMac", "");
    }

    public static boolean setRadarWifiDeviceMac(Context c, String radarwifidevicemac){
        Editor editor = prefs(c).edit();
        return editor.putString("RadarWifiDeviceMac", radarwifidevicemac).commit();
    }

    public static boolean setDeviceCode(Context c, String deviceCode){
        Editor editor = prefs(c).edit();
        return editor.putString("DeviceCode", deviceCode).commit();
    }

    public static boolean isDiviceOnline(Context c){
        return prefs(c).getBoolean("DiviceOnline", false);
    }

    public static boolean setDiviceOnline(Context c, boolean online){
        Editor editor = prefs(c).edit();
        return editor.putBoolean("DiviceOnline", online).commit();
    }

    public static String getDeviceCamDid(Context c) {
        return prefs(c).getString("DeviceCamDid", "");
    }

    public static boolean setDeviceCamDid(Context c, String deviceCamDid){
        Editor editor = prefs(c).edit();
        return editor.putString("DeviceCamDid", deviceCamDid).commit();
    }

    public static String getDeviceCamPwd(Context c) {
        // The fallback when unset is the same literal that clearLoginData stores, so a cleared
        // store and a fresh one read the same.
        return prefs(c).getString("DeviceCamPwd", "12345678");
    }

    public static boolean setDeviceCamPwd(Context c, String deviceCamPwd){
        Editor editor = prefs(c).edit();
        return editor.putString("DeviceCamPwd", deviceCamPwd).commit();
    }

    /**
     * True only when the client key is non-null and the member id is not -1.
     */
    public static boolean isLoggedIn(Context c) {

        String clientKey = getClientKey(c);
        int memberId = getMemberId(c);

        // Logs only whether the key is present, never its value.
        if(null != clientKey) {
            Log.d("test", "clientKey::present");
        } else {
            Log.d("test", "clientKey::null");
        }

        if(-1 != memberId) {
            Log.d("test", "memberId::" + memberId);
        } else {
            Log.d("test", "memberId::null");
        }


        // Both conditions must hold. A stored key with member id -1 still counts as logged out.
        if (null != clientKey && -1 != memberId ) {
            Log.d("test", "isLoginIn::true");
            return true;
        } else {
            Log.d("test", "isLoginIn::false");
            return false;
        }
    }


    public static boolean clearLoginData(Context c) {

        // A null from putString removes the key, so afterwards getClientKey and the other
        // null-default getters return their defaults. Each setter commits on its own, and this
        // method returns true whatever those commits return. BitmapEquse is not reset here.
        setUserName(c, null);
        setMemberId(c, -1);
        setClientKey(c, null);
        setFamilyId(c, -1);
        setRateResp(c, -1);
        setReteHeart(c, -1);
        setDays(c, -1);
        setTemperature(c, null);
        setWeight(c, null);
        setExpirationDate(c, "");
        setOpenApp(c, true);
        setBindDevice(c, false);
        setDeviceId(c, "");
        setCameraDeviceMac(c, "");
        setRadarBleDeviceMac(c, "");
        setRadarWifiDeviceMac(c, "");
        setDeviceCode(c, "");
        setDiviceOnline(c, false);
        setDeviceCamPwd(c, "12345678");
        setDeviceCamDid(c, "");

        return true;
    }

    /**
     * Resets only the camera and radar addresses and the device code. Login data and the
     * bound/online flags keep their values.
     */
    public static boolean clearDeviceMacs(Context c) {

        setCameraDeviceMac(c, "");
        setRadarBleDeviceMac(c, "");
        setRadarWifiDeviceMac(c, "");
        setDeviceCode(c, "");
        return true;
    }

}
