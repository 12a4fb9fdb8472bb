/*
 * Renames oldFileName to newFileName inside rootPath. If the old file is missing, an empty one is
 * created first, so a successful rename always leaves a file under the new name.
 */
package com.garberia.infanette.util;

import java.io.File;
import java.io.IOException;

public class FileRenamer {

    public static void renameFile(File rootPath, String oldFileName, String newFileName) throws IOException {
        File file = new File(rootPath + File.separator + oldFileName);
        // 文件不存在,新建空文件
        if (!file.exists()) {
            file.createNewFile();
        }
        // 修改文件名
        if (file.renameTo(new File(rootPath + File.separator + newFileName))) {
        }
    }

}
