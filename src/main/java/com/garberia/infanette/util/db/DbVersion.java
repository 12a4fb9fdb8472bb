/*
 * Always returns the schema version constant, 1, whatever context is passed.
 */
package com.garberia.infanette.util.db;

import android.content.Context;

/**
 * Version of the local database (infanette_info.db).
 */
public class DbVersion {

	private static final int VERSION = 1;

	public static int getVersion(Context context) {
		return VERSION;
	}
}
