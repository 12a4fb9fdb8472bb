/*
 * Starts camera and gallery activities for avatar images and loads saved images back as bitmaps
 * from fixed external-storage directories. takePhoto and pickPhoto check that external storage is
 * mounted and create USER_DIR when it is missing. They then launch an activity with request code 0
 * or 1. The calling activity passes that result to getResultUri and resolveImagePath to get the
 * chosen file. loadAvatar and loadDcimPhoto decode a named file from USER_DIR or DCIM_DIR.
 */
package com.garberia.infanette.util.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.garberia.infanette.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * 头像管理工具类
 */
public class PhotoFiles {

    /** 用户头像存放<br/>/mnt/sdcard/examplesoft/infanette/user */
    public static final File USER_DIR = new File(Environment.getExternalStorageDirectory() + "/examplesoft/infanette/user/");

    /** 照片存放<br/>/mnt/sdcard/examplesoft/infanette/photo */
    public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/examplesoft/infanette/photo//");

    /** 商品图片存放<br/>/mnt/sdcard/examplesoft/infanette/goods */
    public static final File GOODS_DIR = new File(Environment.getExternalStorageDirectory() + "/examplesoft/infanette/goods/");

    //以下是手机本地存放图片位置，可对图片的删除，备份等处理
    /** 用户头像存放<br/>/mnt/sdcard/DCIM/Infanette */
    public static final File DCIM_DIR = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Infanette/");

    /** 拍照<p> @param activity Activity<p> @param 文件名 String<p> @param 照片 bitmap */
    public static void takePhoto(Activity activity, String fileName, Bitmap bitmap) {
        // Without mounted external storage, nothing is launched and a toast is shown instead.
        String state = Environment.getExternalStorageState();
        System.out.println(state.equals(Environment.MEDIA_MOUNTED));
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (USER_DIR.exists() == false) {
                USER_DIR.mkdirs();
            }
            File file = new File(USER_DIR, fileName);
            Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null);
            // EXTRA_OUTPUT makes the camera app write the full picture to USER_DIR/fileName; the
            // bitmap parameter is not used.
            imageCaptureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            // Request code 0 marks a camera result for the activity's onActivityResult.
            activity.startActivityForResult(imageCaptureIntent, 0);
        } else {
            Toast.makeText(activity, R.string.more_user_management_add_user_sd,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 从手机相册选择头像图片 */
    public static void pickPhoto(Activity activity) {
        // 从相册获取图片
        String state = Environment.getExternalStorageState();
        System.out.println(state.equals(Environment.MEDIA_MOUNTED));
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (USER_DIR.exists() == false) {
                boolean mksResult = USER_DIR.mkdirs();
                System.out.println(mksResult);
            }
            try {
                Intent intent;
                // Build.VERSION.SDK is a string, so it is parsed; a parse failure is caught below
                // and nothing is launched.
                int sdk = Integer.valueOf(Build.VERSION.SDK);           //高于4.4，从MediaStore中查找
                // Below API 19 a generic GET_CONTENT chooser is used; from API 19 on, a PICK over
                // MediaStore's external images is used.
                if (sdk < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                } else {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                intent.setType("image/*");
                // Request code 1 marks a gallery result.
                activity.startActivityForResult(intent, 1);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Shown when no installed app handles the intent.
                Toast.makeText(activity, R.string.more_user_management_add_user_no_photo_ablbum, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.more_user_management_add_user_sd, Toast.LENGTH_LONG).show();
        }
    }

    /** 获取选取照片的Uri<p> @return uri */
    public static Uri getResultUri(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // requestCode is ignored; a cancelled result or a missing Intent gives null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        return uri;
    }

    /**
     * 获取文件存放地址<p> @param uri Uri <p> @param activity Activity 上下文<p> @return 返回文件地址
     */
    public static String resolveImagePath(Uri uri, Activity activity) {
        // Asks the content provider for the DATA column, which holds the file path; managedQuery
        // ties the cursor to the activity's lifecycle.
        Cursor cursor = activity.managedQuery(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = null;
        if (cursor != null) {
            // Throws IllegalArgumentException if the provider has no DATA column.
            int index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(index);
        } else {
            path = getUriPath(uri);
        }
        return path;
    }

    /** 获取uri path<p> @param uri 目标uri<p> @return 返回 uri path */
    public static String getUriPath(Uri uri) {
        // Returns only the path part, without scheme or authority.
        return uri.getPath();
    }

    /**
     * 头像<p> 根据文件名，获取头像。<p> @param context 上下文<p> @param 文件名 String<p> @return
     * 当前用户的头像
     */
    public static Bitmap loadAvatar(Context context, final String fileName) {
        // context is unused; the result is null unless USER_DIR/fileName is a regular file that
        // BitmapFactory can decode.
        Bitmap avatar = null;
        final File avatarFile = new File(USER_DIR, fileName);
        if (avatarFile.isFile() == true) {
            // try-with-resources closes the stream whether or not decoding throws.
            try (FileInputStream in = new FileInputStream(avatarFile.getPath())) {
                avatar = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.v("getAvatarBitmap", "failed");
                e.printStackTrace();
            }
        }
        return avatar;
    }

    /** 用户从手机相册上载，经过处理后的图片 */
    public static Bitmap loadDcimPhoto(Context context, final String fileName) {
        Bitmap avatar = null;
        // Same lookup as loadAvatar, but in DCIM_DIR.
        final File uploadFile = new File(DCIM_DIR, fileName);
        if (uploadFile.isFile() == true) {
            try (FileInputStream in = new FileInputStream(uploadFile.getPath())) {
                avatar = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.v("getAvatarBitmap", "failed");
                e.printStackTrace();
            }
        }
        return avatar;
    }
}
