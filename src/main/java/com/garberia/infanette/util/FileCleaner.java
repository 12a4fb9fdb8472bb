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
        // Built from the package name under /data/data rather than from a Context directory
        // method.
        final File sharedDir = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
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
        deletePath("/data/data/" + context.getPackageName() + "/app_database");
        deletePath("/data/data/" + context.getPackageName() + "/app_webview");
        deletePath("/data/data/" + context.getPackageName() + "/app_webview/Cache");
        deletePath("/data/data/" + context.getPackageName() + "/app_webview/Catche/index-dir");
        deletePath("/data/data/" + context.getPackageName() + "/app_webview/Local Storage");
        deletePath("/data/data/" + context.getPackageName() + "/catch");
        deletePath(userHeadPath);
        deletePath(asksPath);
    }



    /**
     * Deletes direct children only. File.delete fails on non-empty subfolders, so they stay.
     * Returns at once for a null, missing or non-directory path, and ignores delete failures.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

}
