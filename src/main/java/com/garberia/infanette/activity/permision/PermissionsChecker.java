/*
 * Filters a list of Android permission names down to the ones the app has not been granted,
 * checking them against the application context taken from the constructor's argument. The static
 * permissions array starts as a fixed list, and every call to getDeniedPermissions overwrites it
 * with that call's result, so code that reads the field later sees only the names still denied at
 * the last check.
 */
package com.garberia.infanette.activity.permision;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.garberia.infanette.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionsChecker {
	private final Context appContext;
	/**
	 * Shared and mutable, and replaced by each getDeniedPermissions call, so its contents depend
	 * on which check ran last.
	 */
	public static   String[] permissions = new String[] {
		"android.permission.RECORD_AUDIO","android.permission.MODIFY_AUDIO_SETTINGS","android.permission.ACCESS_FINE_LOCATION"
				,"android.permission.READ_EXTERNAL_STORAGE","android.permission.CAMERA","android.permission.WRITE_EXTERNAL_STORAGE","android.permission.BLUETOOTH","android.permission.BLUETOOTH_ADMIN"
				,"android.permission.READ_PHONE_STATE"
			};

	public PermissionsChecker(Context context) {
		appContext = context.getApplicationContext();
	}
	/**
	 * 找出没有授予的权限，以String[]类型返回
	 * @param permissions 要检查的权限
	 * @return 没有授予的权限
	 */
	public String[] getDeniedPermissions(String ... permissions){
		List<String> tempLis = new ArrayList<String>();//没有权限的集合
		
		LogUtil.debug("xx", "permissions "+permissions.length);
		
		for(String permission:permissions){
			if(isDenied(permission)){
				tempLis.add(permission);
			}
		}
		LogUtil.debug("xx", "tempLis.size() "+tempLis.size());
		
		// Copies the denied names out in input order; for example, asking about CAMERA and
		// RECORD_AUDIO with only CAMERA denied yields a one-element array, and granting everything
		// yields an empty array, not null.
		String[] newPer = new String[tempLis.size()];
		for (int i = 0; i < newPer.length; i++) {
			newPer[i] = tempLis.get(i);
		}
		PermissionsChecker.permissions=newPer;//更新静态变量
		return newPer;
	}

	// 判断是否缺少权限
	private boolean isDenied(String permission) {
		// Only PERMISSION_DENIED counts as missing; any other result is treated as granted.
		return ContextCompat.checkSelfPermission(appContext,
				permission) == PackageManager.PERMISSION_DENIED;
	}
}
