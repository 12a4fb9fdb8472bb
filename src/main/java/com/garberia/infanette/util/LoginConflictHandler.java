package com.garberia.infanette.util;

import android.app.Activity;
import android.content.Intent;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.user.UserLoginActivity;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;

/**
 * Helper for handling login conflicts.
 */
public class LoginConflictHandler {

    /**
     * Called when the user's account is logged in on another device.
     * Clears all local caches, credentials, and navigates to login screen.
     *
     * @param activity the current activity to navigate from
     */
    public static void logoutOnOtherDevice(Activity activity) {
        // Files, preferences and family data are cleared before navigating, so the login screen
        // finds no stored session.
        FileCleaner.clearAll(activity);
        PrefsUtil.clearLoginData(activity);
        new FamilyIfcImpl(activity).clearFamily();
        activity.startActivity(new Intent(activity, UserLoginActivity.class));
        activity.overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
        CustomToast.showToast(activity, "你的账号已在其他设备登录");
        // Only the calling activity is finished here.
        activity.finish();
    }
}
