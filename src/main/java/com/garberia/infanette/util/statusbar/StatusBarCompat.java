/*
 * Turns status-bar icons and text dark, trying vendor hooks before the platform API.
 * applyDarkStatusBar tries the MIUI helper first, then the Flyme helper, and falls back to the
 * Android 6.0 light-status-bar flag only if both fail. The first step that succeeds wins, and its
 * code is returned. Both vendor helpers reach hidden fields or methods by reflection and return
 * false on any exception, so a device without that extension moves on to the next step.
 */
package com.garberia.infanette.util.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garberia.infanette.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarCompat {

    /**
     * 设置状态栏黑色字体图标，
     * 适配4.4以上版本MIUIV、Flyme和6.0以上版本其他Android
     *
     * @param activity
     * @return 0:未设置 1:MIUI 2:Flyme 3:android6.0
     */
    public static int applyDarkStatusBar(Activity activity) {
        // Stays 0 below KitKat, and also on API 19 to 22 when neither vendor hook succeeds.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiDarkIcon(activity.getWindow(), true)) {
                result = 1;
            } else if (setMeizuDarkIcon(activity.getWindow(), true)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The light-icon flag takes effect only when the window draws the bar background
                // itself, so the translucent flag gives way to a transparent bar over the spacer.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        		activity.getWindow().getDecorView().setSystemUiVisibility(            
        		    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);            
                result = 3;
            }
        }
        // Logs the chosen path under the tag funck, for example 3 on an Android 8 device with
        // neither vendor hook.
        LogUtil.log("funck", "版本   "+result);
        return result;
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     *
     */
    public static boolean setMeizuDarkIcon(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // On builds without these fields getDeclaredField throws NoSuchFieldException,
                // which is caught, and the method returns false.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag is static, hence getInt(null); meizuFlags is an instance field read
                // from this window's attributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    // Sets or clears only that bit and leaves the other bits of meizuFlags as they
                    // were.
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The changed attributes take effect only once written back with setAttributes.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     *
     */
    public static boolean setMiuiDarkIcon(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Class.forName throws ClassNotFoundException where this class is absent; it is
                // caught and the result stays false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // Reading a static field through reflection ignores the object argument.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    // The second argument is the flag in both branches, and only the first changes
                    // between the flag and 0, which the inline comments mark as setting and
                    // clearing dark text.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
}
