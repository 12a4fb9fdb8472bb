package com.ixrelor.ipcam.lib.Notify;

import android.content.Context;

import cn.jpush.android.api.c;

/**
 * Static facade: every method and constant here forwards to c, so callers use these names rather
 * than importing cn.jpush directly.
 */
public class IPCamNotify {

    //启动
    public static synchronized void init(final Context mContext) {
        // 初始化 JPush
        c.a(true);
        // Both static synchronized methods lock IPCamNotify.class, so init and getRegistrationID
        // never run at the same time; keep c.a(true) ahead of c.a(mContext).
        c.a(mContext);

    }

    //获取当前手机的ID
    public static synchronized String getRegistrationID(final Context mContext) {
        // The result of c.b is returned unchanged, with no check here.
        return c.b(mContext);
    }

    /**
         * Action - 收到 Registration Id 的广播
         */
    public static final String ACTION_REGISTRATION_ID = c.b;
    /**
             * Action - 收到消息的广播
             */
    public static final String ACTION_MESSAGE_RECEIVED = c.e_3;
    /**
                 * Action - 收到通知的广播
                 */
    public static final String ACTION_NOTIFICATION_RECEIVED = c.f;
    /**
                     * Action - 用户点击了通知的广播
                     */
    public static final String ACTION_NOTIFICATION_OPENED = c.g;
    /**
                         * Action - 用户接收 SDK 通知栏信息的广播
                         */
    public static final String ACTION_RICHPUSH_CALLBACK = c.E;
    /**
                             * Action - 与服务器连接状态发生变化时的广播
                             */
    public static final String ACTION_CONNECTION_CHANGE = c.a_4;

    /**
         * Registration Id
         */
    public static final String EXTRA_REGISTRATION_ID = c.l;

    /**
                 * 接收到的消息内容
                 */
    public static final String EXTRA_MESSAGE = c.t;
    /**
                     * 接收到的通知的 notification_id
    */
    public static final String EXTRA_NOTIFICATION_ID = c.x;
    /**
                         * 表示连接状态的值
        */
    public static final String EXTRA_CONNECTION_CHANGE = c.k;
    /**
                             * Extra 信息
        */
    public static final String EXTRA_EXTRA = c.w;
}
