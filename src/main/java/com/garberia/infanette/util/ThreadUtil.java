/*
 * Starts the Runnable on a new thread and returns that thread, holding the thread object's monitor
 * only while start runs.
 */
package com.garberia.infanette.util;

public class ThreadUtil {

    /** 在一个新线程中运行一段代码 */
    public static Thread startThread(Runnable task) {
        Thread thread = new Thread(task);
        synchronized (thread) {
            thread.start();
            return thread;
        }
    }

}
