package com.garberia.infanette.util.db;

import android.os.Environment;

/**
 * 获取db存放路径
 */
public class DatabasePaths {
    /**
     * db存放路径
     */
    public static final String databaseDir =  Environment.getDataDirectory().getAbsolutePath() + "/data/com.garberia.infanette/databases/";
}
