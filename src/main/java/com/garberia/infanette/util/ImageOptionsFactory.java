/*
 * Builds a Universal Image Loader scroll listener with both pause flags false, so image loading
 * continues while lists scroll or fling.
 */
package com.garberia.infanette.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class ImageOptionsFactory {

    private static boolean cacheEnabled = true;

    public static PauseOnScrollListener createPauseOnScrollListener() {
        return new PauseOnScrollListener(ImageLoader.getInstance(), false, false);
    }
}
