package com.garberia.infanette.util;

import android.app.Activity;
import android.app.Application;

import com.garberia.infanette.activity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton holding the activities passed to addActivity, weakly, so a closed activity is not kept
 * in memory. getInstance builds it with the private constructor, so this instance is not the one
 * the Android framework creates.
 */
public class ActivityStack extends Application {
    private static ActivityStack instance;
    private List<WeakReference<Activity>> activities = new LinkedList<WeakReference<Activity>>();

    private ActivityStack() {};

    public static synchronized ActivityStack getInstance() {

        if (instance == null) {
            instance = new ActivityStack();
        }

        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    public void exitApp() {
        try {
            for (WeakReference<Activity> ref : activities) {
                Activity activity = ref.get();
                if ( activity != null ) {
                    activity.finish();
                }
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        // Ends the process even when finishing an activity threw, because the catch only logs.
        System.exit(0);
    }

    public void finishAllExceptMain() {
        try {
            for (WeakReference<Activity> ref : activities) {
                Activity activity = ref.get();
                // Compares the exact class, so subclasses of MainActivity are finished too.
                if ( activity != null && !activity.getClass().equals(MainActivity.class) ) {
                    activity.finish();
                }
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
