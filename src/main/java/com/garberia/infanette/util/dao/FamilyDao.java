/*
 * Declares the persistence operations for a family record: load one, save, delete a given record,
 * or clear all.
 */
package com.garberia.infanette.util.dao;

import com.garberia.infanette.util.entity.FamilyDTO;

public interface FamilyDao {
	public FamilyDTO loadFamily();
	public void saveFamily(FamilyDTO dto);
	public void clearFamily();
	public void deleteFamily(FamilyDTO dto);
}
