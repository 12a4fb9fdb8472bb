/*
 * Base activity that hides the title bar, keeps itself in context and activity, and fetches a
 * session token on a background thread when the network is up. Subclasses fill in the empty init
 * hooks and may set handler for postMessage. transitionType picks the animation applied by
 * applyExitAnimation, which finish calls every time.
 */
package com.garberia.infanette.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.garberia.infanette.R;
import com.garberia.infanette.web.NetworkUtil;
import com.garberia.infanette.web.SessionTokenProvider;

public class MyActivity extends Activity {

    /**
     * -1 means no transition was chosen; it selects the default left-to-right animation. The start
     * helpers set it to 1, and it stays 1 for the later finish.
     */
    protected int transitionType = -1;
    protected Context context;
    protected Activity activity;
    protected Handler handler;
    /**
     * Written by the background thread started from onCreate. It stays null until that thread
     * finishes, and also when the network is down or getToken throws.
     */
    protected String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, so a subclass must call
        // super.onCreate before setting its content view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        activity = this;
        fetchToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void fetchToken() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            new Thread() {
                public void run() {
                    try {
                        // Runs off the main thread. Any exception is only printed and token stays
                        // null.
                        token = SessionTokenProvider.getToken(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onInitData() {
    } //初始化数据

    protected void onInitView() {
    } //初始化视图

    protected void onSetupListeners() {
    } //调用监听方法

    protected void onLoadData() {
    } //加载数据

    protected void onAfterInit() {
    } //初始化完毕

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the chosen animation applies to this activity's exit.
        applyExitAnimation();
    }

    protected void applyExitAnimation() {
        // Case 2 and any value other than 1 both use the left-to-right pair; only 1 uses
        // right-to-left.
        switch (transitionType) {
            case 1:
                overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
                break;
            case 2:
                overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
                break;
            default:
                overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
                break;
        }
        Log.d("test", "anim::" + transitionType);
    }

    protected void postMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        Log.v("sendMsg", "msg.what=" + msg.what);

        // With no handler set, the message is built and logged but dropped.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Start an activity with transition effect
     */
    public void startActivityWithAnim(Context context, Class<?> cls) {
        startActivity(new Intent(context, cls));
        transitionType = 1;
        // overridePendingTransition is called right after startActivity, so it animates the
        // transition into the new activity.
        applyExitAnimation();
    }

    /**
     * Start an activity with transition effect, then finish this activity
     */
    public void startActivityAndFinish(Context context, Class<?> cls) {
        startActivity(new Intent(context, cls));
        transitionType = 1;
        applyExitAnimation();
        // finish calls applyExitAnimation again with transitionType still 1, so the same
        // right-to-left pair is applied twice.
        finish();
    }

    /**
     * Start an activity with an extra boolean, then finish this activity
     */
    public void startActivityWithExtra(Context context, Class<?> cls, String extraName, boolean extraValue) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(extraName, extraValue);
        startActivity(intent);
        transitionType = 1;
        applyExitAnimation();
        finish();
    }
}
