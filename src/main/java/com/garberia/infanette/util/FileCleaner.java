package com.garberia.infanette.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清理app的缓存或配置文件
 */
public class FileCleaner {

    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    public static final File infanetteDir = new File(Environment.getExternalStorageDirectory() + "/garberia/infanette/");

    public static final String userHeadPath = Environment.getExternalStorageDirectory() + "/garberia/infanette/user/head";

    public static final String asksPath = Environment.getExternalStorageDirectory() + "/garberia/infanette/asks/";

    /**
     * 清除app缓存
     */
    public static void clearCache(Context context) {
        final File cacheDir = context.getCacheDir();
        deleteContents(cacheDir);
    }

    /**
     * 清除app配置配置文件
     */
    public static void clearPrefs(Context context) {
        // Under the app's own data folder, which is not /data/data for a secondary user or work
        // profile.
        final File sharedDir = new File(context.getApplicationInfo().dataDir + "/shared_prefs");
        deleteContents(sharedDir);
    }

    public static void clearFiles(Context context) {
        final File fileDir = context.getFilesDir();
        deleteContents(fileDir);
    }

    /**
     * 清除app外部存储空间缓存
     */
    public static void clearExternalCache(Context context) {
        // Skipped unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File cacheDir = context.getExternalCacheDir();
            deleteContents(cacheDir);
        }
    }


    /**
     * delete all files under path
     */
    public static void deletePath(String path) {
        File file = new File(path);
        deleteContents(file);
    }

    /**
     * 清除app缓存、配置文件、系统ctch、数据库等文件
     */
    public static void clearAll(Context context) {
        clearCache(context);
        clearExternalCache(context);
        clearPrefs(context);
        clearFiles(context);
        // Paths that don't exist on a device are skipped by deleteContents.
        deletePath(context.getApplicationInfo().dataDir + "/app_database");
        deletePath(context.getApplicationInfo().dataDir + "/app_webview");
        deletePath(context.getApplicationInfo().dataDir + "/app_webview/Cache");
        deletePath(context.getApplicationInfo().dataDir + "/app_webview/Cache/index-dir");
        deletePath(context.getApplicationInfo().dataDir + "/app_webview/Local Storage");
        deletePath(context.getApplicationInfo().dataDir + "/catch");
        deletePath(userHeadPath);
        deletePath(asksPath);
    }



    /**
     * Deletes everything under dir: a subfolder's contents go first, so the emptied subfolder
     * can be deleted too. Returns at once for a null, missing or non-directory path, and ignores
     * delete failures.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        for (File f : files) {
            deleteContents(f);
            f.delete();
        }
    }

}
