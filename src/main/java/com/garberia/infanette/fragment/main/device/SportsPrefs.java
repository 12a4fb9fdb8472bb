/*
 * Lazily creates one SportsPrefs instance and opens the private "MySports" preferences once per
 * process. init is synchronized, so concurrent first calls create each only once.
 */
package com.garberia.infanette.fragment.main.device;

import android.content.Context;
import android.content.SharedPreferences;

public class SportsPrefs {

    // shared preference
    private static SharedPreferences prefs = null;

    private static SportsPrefs instance = null;


    public static synchronized void init(Context con){
        if(instance==null){
            instance = new SportsPrefs();
        }
        if (prefs==null) {

            prefs = con.getSharedPreferences("MySports", Context.MODE_PRIVATE);
        }
    }

}
