package com.garberia.infanette.util;

import com.nostra13.universalimageloader.core.e.c;

public class ImageOptionsFactory {

    private static boolean cacheEnabled = true;

    /**
     * Builds a new instance on each call. cacheEnabled is not read.
     */
    public static c createDisplayOptions() {
        return new c(com.nostra13.universalimageloader.core.d_2.a(), false, false);
    }
}
