/*
 * Implements FamilyDao over the FamilyInfo table of infanette_info.db. Inserts, deletes and table
 * clearing go straight to DatabaseHelper, while loading reads a table query and maps its first row
 * into a FamilyDTO.
 */
package com.garberia.infanette.util.dao.ifcimpl;

import android.content.Context;
import android.database.Cursor;

import com.garberia.infanette.util.dao.FamilyDao;
import com.garberia.infanette.util.db.DatabaseHelper;
import com.garberia.infanette.util.entity.FamilyDTO;

public class FamilyIfcImpl implements FamilyDao
{
	DatabaseHelper database = null;
	String tableName = "FamilyInfo";
	Context context = null;

	public FamilyIfcImpl(Context context)
	{
		this.context = context;
		database = DatabaseHelper.getInstance(context, "infanette_info.db");
	}

	/**
	 * Returns null when the table has no rows; with several rows only the first is read.
	 * getColumnIndexOrThrow throws IllegalArgumentException if a named column is absent.
	 */
	@Override
	public FamilyDTO loadFamily()
	{
		// 查询Family表
		Cursor family_cursor = database.queryTable(tableName);
		FamilyDTO familyDTO = null;

		// 将第一条信息填充进FamilyDTO对象

		if (family_cursor.moveToNext())
		{
			familyDTO = new FamilyDTO();
			familyDTO.setFamily_id(family_cursor.getInt(family_cursor.getColumnIndexOrThrow("family_id")));
			familyDTO.setMember_id(family_cursor.getInt(family_cursor.getColumnIndexOrThrow("member_id")));
			familyDTO.setGender(family_cursor.getInt(family_cursor.getColumnIndexOrThrow("gender")));
			familyDTO.setAvatar(family_cursor.getString(family_cursor.getColumnIndexOrThrow("avatar")));
			familyDTO.setBirthday(family_cursor.getString(family_cursor.getColumnIndexOrThrow("birthday")));
			familyDTO.setExpiration_date(family_cursor.getString(family_cursor.getColumnIndexOrThrow("expiration_date")));
			familyDTO.setName(family_cursor.getString(family_cursor.getColumnIndexOrThrow("name")));
		}
		// Closed after reading, whether or not a row was found, so the cursor's resources are
		// released.
		family_cursor.close();

		return familyDTO;
	}

	@Override
	public void saveFamily(FamilyDTO familyDTO)
	{
		database.insertFamily(familyDTO);
	}

	@Override
	public void deleteFamily(FamilyDTO familyDTO)
	{
			database.deleteFamily(familyDTO);
	}

	@Override
	public void clearFamily()
	{
		// Removes every row of FamilyInfo, unlike deleteFamily, which hands one DTO to the helper.
		database.clearTable(tableName);
	}
}
