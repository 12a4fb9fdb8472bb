/*
 * Matches a file name against extensions, lowercasing both sides. photo.JPG matches {"jpg"}, a
 * name with no dot matches nothing, and a null file gives false.
 */
package com.garberia.infanette.util.common;

import java.io.File;

public class FileTypeChecker {

	/** Whether the file's extension is one of exts (case ignored). */
	public static boolean isFileType(String[] exts, File file) {
		if (file == null) {
			return false;
		}
		String name = file.getName().toLowerCase();
		for (String ext : exts) {
			if (name.endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
