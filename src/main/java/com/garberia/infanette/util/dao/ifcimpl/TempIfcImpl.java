/*
 * Keeps a context and the DatabaseHelper for infanette_info.db, fetched through
 * DatabaseHelper.getInstance, beside the TempInfo table name.
 */
package com.garberia.infanette.util.dao.ifcimpl;

import android.content.Context;

import com.garberia.infanette.util.db.DatabaseHelper;

public class TempIfcImpl {

	DatabaseHelper database = null;
	String tableName = "TempInfo";
	Context context = null;
	
	public TempIfcImpl(Context context){
		this.context = context;
		database = DatabaseHelper.getInstance(context, "infanette_info.db");
	}
	
}
