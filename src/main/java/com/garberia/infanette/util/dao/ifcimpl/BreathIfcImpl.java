/*
 * Keeps a context and the DatabaseHelper for infanette_info.db, fetched through
 * DatabaseHelper.getInstance, beside the breathInfo table name.
 */
package com.garberia.infanette.util.dao.ifcimpl;

import android.content.Context;

import com.garberia.infanette.util.db.DatabaseHelper;

public class BreathIfcImpl {

	DatabaseHelper database = null;
	String tableName = "breathInfo";
	Context context = null;
	
	public BreathIfcImpl(Context context){
		this.context = context;
		database = DatabaseHelper.getInstance(context, "infanette_info.db");
	}
	
}
