/*
 * Opens one shared SQLite database, seeding it from a copy in assets when no usable file exists,
 * and runs family-member queries on it. getInstance builds a single helper whose constructor calls
 * initDatabase. checkDatabase tries to open the file directly, and copyAssetDatabase copies the
 * asset when that fails. getReadableDatabase then opens the file through SQLiteOpenHelper, which
 * creates the FamilyInfo table if it is absent. All query methods use the static database field,
 * so getInstance must have run first.
 */
package com.garberia.infanette.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garberia.infanette.util.entity.FamilyDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String dbPath = DatabasePaths.databaseDir;

    /**
     * The single handle used by every query method; it is set either by checkDatabase's direct
     * open or by getReadableDatabase.
     */
    private static SQLiteDatabase database;
    private static DatabaseHelper instance;

    /**
     * init databaseHelper
     *
     * @param context     context
     * @param dataVersion database version
     * @param dbName      database name
     */
    private DatabaseHelper(Context context, int dataVersion, String dbName) {
        super(context, dbName, null, dataVersion);
        initDatabase(this, context, dbName);
    }

    /**
     * 获取单例的database helper
     *
     * @param context   context
     * @param dbName dbName
     * @return DatabaseHelper对象
     */
    public static DatabaseHelper getInstance(Context context,
                                             String dbName) {
        // Double-checked creation: only the first call's context, name and version are used, so
        // later calls with another dbName get the first helper.
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    int data_version = DbVersion.getVersion(context);
                    instance = new DatabaseHelper(context, data_version, dbName);
                }
            }
        }
        return instance;
    }

    /**
     * 从assets复制数据库文件到db存放路径
     */
    private static void copyAssetDatabase(Context context, String dbName) {

        // Copies the asset of the same name to dbPath plus dbName in 2048-byte chunks. An
        // IOException, such as a missing asset, is ignored and may leave no file or a partial one.
        String aPath = dbPath + dbName;
        try (InputStream myInput = context.getAssets().open(dbName);
             OutputStream myOutput = new FileOutputStream(aPath)) {
            byte[] aBuffer = new byte[2048];
            int length;
            while ((length = myInput.read(aBuffer)) > 0) {
                myOutput.write(aBuffer, 0, length);
            }

            myOutput.flush();
        }
        catch (IOException e) {
        }
    }

    private static void initDatabase(DatabaseHelper instance,
                                     Context context, String dbName) {
        // A database that could not be opened is seeded from assets. getReadableDatabase then
        // opens it and calls onCreate or onUpgrade as its stored version requires.
        if (!checkDatabase(dbName)) {
            copyAssetDatabase(context, dbName);
            database = instance.getReadableDatabase();
        } else {
            // When the direct open succeeded, that handle is closed and replaced by the helper's
            // own connection.
            if (database != null) {
                database.close();
                database = instance.getReadableDatabase();
            }
        }
    }

    /**
     * 检查数据库是否已存在并可打开
     */
    private static boolean checkDatabase(String dbName) {
        // If the directory is missing, it is only created and nothing is opened, so the result is
        // true only if database was already set.
        File afile = new File(dbPath);
        if (!afile.exists())
            afile.mkdirs();
        else {
            try {
                String aPath = dbPath + dbName;
                Log.v("DBHelper::checkDataBase", "myPath=" + aPath);
                database = SQLiteDatabase.openDatabase(aPath, null,
                        SQLiteDatabase.OPEN_READWRITE);
            }
            catch (SQLiteException e) {
                // A failed open leaves database as it was, which is null on first use, so the
                // asset copy follows.
                afile.mkdirs();
            }
        }
        return database != null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id; the remaining seven columns match the order used by insertFamily.
        db.execSQL("create table if not exists FamilyInfo(_id integer primary key autoincrement,"
                + " member_id integer, family_id integer, name text, avatar text, gender integer,"
                + " birthday text, expiration_date text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overriding with an empty body stops SQLiteOpenHelper's default from throwing when the stored
     * version is higher.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 查询表中的所有数
     *
     * @param tablename 表名
     * @return Cursor型数据
     */
    public Cursor queryTable(String tablename) {
        // The table name is concatenated into the SQL; the caller must close the returned cursor.
        String sql = "select * from " + tablename;
        return database.rawQuery(sql, null);
    }

    /**
     * 删除表内的所有数据
     *
     * @param tablename 表名
     */
    public void clearTable(String tablename) {
        String sql = "delete from " + tablename;
        database.execSQL(sql);
    }

    /**
     * 插入一条家庭信息数据
     *
     * @param family 家庭成员信息
     */
    public void insertFamily(FamilyDTO family) {
        // The insert is committed only if setTransactionSuccessful runs; an exception is printed
        // and the transaction rolls back.
        database.beginTransaction();
        try {
            // values are bound rather than concatenated so quotes in names cannot break the statement
            String sql = "insert into FamilyInfo values(" +
                    " null,?,?,?,?,?,?,?)";
            Object[] args = {
                    family.getMember_id(),
                    family.getFamily_id(),
                    String.valueOf(family.getName()),
                    String.valueOf(family.getAvatar()),
                    family.getGender(),
                    String.valueOf(family.getBirthday()),
                    String.valueOf(family.getExpiration_date())
            };
            System.out.println("insertBody sql=" + sql);
            database.execSQL(sql, args);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 删除一条家庭信息数据
     *
     * @param family 家庭成员信息, matched by family_id
     */
    public void deleteFamily(FamilyDTO family) {
        // Removes every row with that family_id, not just one member.
        database.execSQL("delete from FamilyInfo where family_id = ?", new Object[]{family.getFamily_id()});
    }

    public void updateFamily(FamilyDTO family) {
        // Rewrites every row sharing the family_id with this object's values. member_id is not
        // changed, and any failure is ignored and rolled back.
        database.beginTransaction();
        try {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("update ")
                    .append("FamilyInfo")
                    .append(" set name= ? , avatar = ?, gender = ? , birthday = ?, expiration_date = ?")
                    .append("  where family_id = ?");
            Object[] args = {
                    String.valueOf(family.getName()),
                    String.valueOf(family.getAvatar()),
                    family.getGender(),
                    String.valueOf(family.getBirthday()),
                    String.valueOf(family.getExpiration_date()),
                    family.getFamily_id()
            };
            System.out.println("insertBody sql=" + updateSql.toString());
            database.execSQL(updateSql.toString(), args);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            database.endTransaction();
        }
    }
}
