/*
 * Fetches a member's photo over HTTP and keeps a JPEG copy under PhotoFiles.USER_DIR.
 * loadMemberPhoto takes the last segment of the stored name and skips the download when that file
 * already exists. Otherwise it builds the server URL and calls downloadPhoto. downloadPhoto runs
 * the request on a worker thread and joins it, so the caller blocks until the image has been read,
 * decoded and passed to saveBitmap. The worker hands its results back through the imageData and
 * bitmap fields.
 */
package com.garberia.infanette.util.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garberia.infanette.web.HttpClient;

import com.garberia.infanette.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类：PhotoDownloader
 *  头像下载
 */
public class PhotoDownloader {
    /**
     * Raw reply bytes, written by the worker thread before decoding.
     */
    private byte[] imageData;
    Bitmap bitmap = null;

    /**
     * 下载照片
     *
     * @param path 下载路径
     * @return 图片
     */
    private Bitmap downloadPhoto(final File path, final String url, final String fileName) {
        Bitmap result;
        try {
            // Calling join() on the started thread makes this method wait for the whole download,
            // decode and save.
            ThreadUtil.startThread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        Log.d("downloadPhoto", "allPath::" + url);
                        URL myfileurl = new URL(url);
                        conn = (HttpURLConnection) myfileurl.openConnection();
                        conn.setRequestMethod("GET");
                        // Only the connect step is limited, to 5000 ms.
                        conn.setConnectTimeout(5 * 1000);
                        conn.connect();
                        InputStream is = conn.getInputStream();

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies the body in 1024-byte chunks until read returns -1 at the end of
                        // the stream.
                        while ((len = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }

                        imageData = bos.toByteArray();
                        bos.close();
                        is.close();

                        Log.v("downloadPhoto", "dataImage.length::" + imageData.length);
                        // Replies over 1024 bytes are decoded with inSampleSize 2, which halves
                        // each side: an 800x600 image becomes 400x300, a quarter of the pixels.
                        if (imageData.length > 1024) {

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = false;
                            opts.inSampleSize = 2;
                            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            bitmap = BitmapFactory.decodeByteArray(imageData, 0,
                                    imageData.length, opts);

                        } else {
                            bitmap = BitmapFactory.decodeByteArray(imageData, 0,
                                    imageData.length);
                        }
                        saveBitmap(path, bitmap, fileName);

                    } catch (Exception e) {
                        // Any failure in connecting, reading, decoding or saving is only printed,
                        // so the worker ends normally.
                        e.printStackTrace();
                    } finally {
                        // also closes the reply stream when reading it failed
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).join();
            // the download has ended (callers run this off the main thread): null if it failed
            result = this.bitmap;
        } catch (Exception e) {
            // Reached when starting or joining the worker throws, for example when the waiting
            // thread is interrupted.
            Log.d("downloadPhoto", "下载异常");
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 保存照片到本地
     *
     * @param file     下载后图片的路径
     * @param bitmap   下载的图片
     * @param fileName 文件名称
     */
    private void saveBitmap(File file, Bitmap bitmap, String fileName) {
        // The file argument is used only in the log lines; the target is always USER_DIR plus
        // fileName.
        Log.d("downloadPhoto", "saveBitmap::file::" + file.getPath());
        File path = new File(PhotoFiles.USER_DIR, fileName);
        File savePath = PhotoFiles.USER_DIR;
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
        try {
            // data that did not decode gives no bitmap: no empty file is left to pass for the photo
            if (bitmap == null) {
                return;
            }
            File newFile = new File(path.getPath());
            newFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(newFile);
            // The bitmap is re-encoded as JPEG at quality 100, so the saved file holds the
            // possibly downsampled image, not the downloaded bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Log.d("downloadPhoto", "saveBitmap::保存成功file::" + file.getPath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the downloaded bitmap, or null when the file already exists locally or anything
     * fails.
     */
    public Bitmap loadMemberPhoto(int member_id, String name) {
        String url;
        String fileName;
        Bitmap bitmap = null;
        try {
            File saveFile = PhotoFiles.USER_DIR;
            if (!saveFile.exists()) {
                saveFile.mkdirs();
            }
            Log.v("downloadPhotoAva", "name::" + name);
            String[] str = name.split("/");
            // Keeps only the last path segment: "a/b/p.jpg" gives "p.jpg". A null name throws, is
            // caught below, and the method returns null.
            fileName = str[str.length - 1];
            Log.v("downloadPhotoAva", "name::" + fileName);

            File file = new File(saveFile + "/" + fileName);
            if (!file.exists()) {
                if (file.length() == 0) {
                    file.delete();
                }
                StringBuilder path = new StringBuilder();
                // For member 42 and file p.jpg, the URL is the base URL followed by
                // Upload/member_photos/42/p.jpg.
                path.append(HttpClient.getBaseUrl()).append("Upload/member_photos/")
                        .append(member_id).append("/").append(fileName);
                url = path.toString();
                bitmap = downloadPhoto(saveFile, url, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
