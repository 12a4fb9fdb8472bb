package com.ixrelor.ipcam.lib.Notify;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * Static facade: every method and constant here forwards to JPushInterface, so callers use these names rather
 * than importing cn.jpush directly.
 */
public class IPCamNotify {

    //启动
    public static synchronized void init(final Context mContext) {
        // 初始化 JPush
        JPushInterface.setDebugMode(true);
        // Both static synchronized methods lock IPCamNotify.class, so init and getRegistrationID
        // never run at the same time; keep setDebugMode ahead of init.
        JPushInterface.init(mContext);

    }

    //获取当前手机的ID
    public static synchronized String getRegistrationID(final Context mContext) {
        // The result of JPushInterface.getRegistrationID is returned unchanged, with no check here.
        return JPushInterface.getRegistrationID(mContext);
    }

    /**
         * Action - 收到 Registration Id 的广播
         */
    public static final String ACTION_REGISTRATION_ID = JPushInterface.ACTION_REGISTRATION_ID;
    /**
             * Action - 收到消息的广播
             */
    public static final String ACTION_MESSAGE_RECEIVED = JPushInterface.ACTION_MESSAGE_RECEIVED;
    /**
                 * Action - 收到通知的广播
                 */
    public static final String ACTION_NOTIFICATION_RECEIVED = JPushInterface.ACTION_NOTIFICATION_RECEIVED;
    /**
                     * Action - 用户点击了通知的广播
                     */
    public static final String ACTION_NOTIFICATION_OPENED = JPushInterface.ACTION_NOTIFICATION_OPENED;
    /**
                         * Action - 用户接收 SDK 通知栏信息的广播
                         */
    public static final String ACTION_RICHPUSH_CALLBACK = JPushInterface.ACTION_RICHPUSH_CALLBACK;
    /**
                             * Action - 与服务器连接状态发生变化时的广播
                             */
    public static final String ACTION_CONNECTION_CHANGE = JPushInterface.ACTION_CONNECTION_CHANGE;

    /**
         * Registration Id
         */
    public static final String EXTRA_REGISTRATION_ID = JPushInterface.EXTRA_REGISTRATION_ID;

    /**
                 * 接收到的消息内容
                 */
    public static final String EXTRA_MESSAGE = JPushInterface.EXTRA_MESSAGE;
    /**
                     * 接收到的通知的 notification_id
    */
    public static final String EXTRA_NOTIFICATION_ID = JPushInterface.EXTRA_NOTIFICATION_ID;
    /**
                         * 表示连接状态的值
        */
    public static final String EXTRA_CONNECTION_CHANGE = JPushInterface.EXTRA_CONNECTION_CHANGE;
    /**
                             * Extra 信息
        */
    public static final String EXTRA_EXTRA = JPushInterface.EXTRA_EXTRA;
}
