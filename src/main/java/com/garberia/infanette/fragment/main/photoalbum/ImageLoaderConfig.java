package com.garberia.infanette.fragment.main.photoalbum;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

/**
 * Call initImageLoader once before any ImageLoader.displayImage call in the app.
 */
public class ImageLoaderConfig {

    public static void initImageLoader(Context context) {

        // The disk cache lives under the DCIM "Infanette" folder.
        File cacheDir = com.nostra13.universalimageloader.b.e.b(context, Environment.DIRECTORY_DCIM + "/Infanette/");

        // Decoded images in memory are capped at 480x800. LIFO means the most recently requested
        // images load first. The downloader uses a 5 s connect timeout and a 30 s read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .a(3)
                .b(3)
                .a()
                .a(new com.nostra13.universalimageloader.a.a.b.c())
                .a(new com.nostra13.universalimageloader.a.b.a.c(1024 * 1024 * 2))
                .c(1024 * 1024 * 2)
                .d(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .a(new com.nostra13.universalimageloader.a.a.a.b(cacheDir))
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
                .b()
                .build();

        ImageLoader.getInstance().init(config);
    }
}
