/*
 * Copies one file from the app's assets to a file path in 1024-byte chunks.
 */
package com.garberia.infanette.fragment.airlink.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    /**
     * toPath is created or overwritten. Any IOException from opening, reading or writing reaches
     * the caller.
     */
    public static void copyAsset(String toPath, String path, Context context) throws IOException {
        // Both streams are closed also when the open, a read or a write fails.
        try (OutputStream oos = new FileOutputStream(toPath);
             InputStream ins = context.getAssets().open(path)) {
            byte[] bts = new byte[1024];
            int len = ins.read(bts);
            // read() returns at least one byte, or -1 at the end of the stream. Example: a
            // 2500-byte asset is written as 1024, 1024 and 452 bytes, then -1 ends the loop.
            while (len > 0) {
                oos.write(bts, 0, len);
                len = ins.read(bts);
            }
            oos.flush();
        }
    }

}
