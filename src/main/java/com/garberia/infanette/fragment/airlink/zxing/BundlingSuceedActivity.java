/*
 * Success screen shown after a bind. It registers in the activity stack and sets an empty title.
 * 1.5 seconds after creation it finishes itself and calls finishAllExceptMain on the stack. Here
 * onAfterInit runs before onLoadData, so the timer starts before the title is set.
 */
package com.garberia.infanette.fragment.airlink.zxing;

import android.os.Bundle;
import android.os.Handler;

import com.garberia.infanette.R;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

public class BundlingSuceedActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_bundling_suceed);
        onAfterInit();
        onLoadData();
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        TitleBarHelper.setTitle(activity, "");
    }

    @Override
    protected void onAfterInit() {
        super.onAfterInit();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transitionType = 2;
                finish();
                ActivityStack.getInstance().finishAllExceptMain();
            }
        }, 1500);
    }
}
