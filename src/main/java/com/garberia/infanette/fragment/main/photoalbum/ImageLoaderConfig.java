/*
 * Sets up the process-wide Universal Image Loader singleton that the album grid and detail pages
 * draw from. initImageLoader must run once before any ImageLoader.getInstance().displayImage call,
 * because the library refuses to display images until init has been given a configuration.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderConfig {

    public static void initImageLoader(Context context) {

        // StorageUtils puts this folder on external storage when it can be used, otherwise under
        // the app's own cache directory.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, Environment.DIRECTORY_DCIM + "/Infanette/");

        // Three download threads and LIFO queueing, so the images requested last (usually those
        // just scrolled into view) load first. A 2 MB frequency-limited memory cache keeps one
        // size per image, disk files are MD5-named with no size limit, and downloads use 5 s
        // connect and 30 s read timeouts.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new UsingFreqLimitedMemoryCache(1024 * 1024 * 2))
                .memoryCacheSize(1024 * 1024 * 2)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }
}
