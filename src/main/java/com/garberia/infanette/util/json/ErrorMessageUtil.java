/*
 * Maps a numeric code to a string resource and resolves it through the context. Codes 1 to 14, 25
 * and 2000 each have their own text. Any other code, 0 and negative numbers included, falls back
 * to the generic error string.
 */
package com.garberia.infanette.util.json;

import android.content.Context;

import com.garberia.infanette.R;

/**
 * Turns a handler code (the server err_code, or 2000 for a local failure) into user text.
 */
public class ErrorMessageUtil {

	public static String getErrorMessage(Context context, int code) {
		int resId;
		switch (code) {
		case 1:
			resId = R.string.err_params;
			break;
		case 2:
			resId = R.string.err_wrong_password;
			break;
		case 3:
			resId = R.string.err_phone_not_registered;
			break;
		case 4:
			resId = R.string.err_verify_code;
			break;
		case 5:
			resId = R.string.err_not_logged_in;
			break;
		case 6:
			resId = R.string.err_login_elsewhere;
			break;
		case 7:
			resId = R.string.err_device_unknown;
			break;
		case 8:
			resId = R.string.err_device_bound_other;
			break;
		case 9:
			resId = R.string.err_device_not_bound;
			break;
		case 10:
			resId = R.string.err_trial_used;
			break;
		case 11:
			resId = R.string.err_product_unknown;
			break;
		case 12:
			resId = R.string.err_order_unknown;
			break;
		case 13:
			resId = R.string.err_order_unpaid;
			break;
		case 14:
			resId = R.string.err_photo_unknown;
			break;
		case 25:
			resId = R.string.user_error_verify_phone_regesited_error;
			break;
		case 2000:
			resId = R.string.err_network;
			break;
		default:
			resId = R.string.error;
			break;
		}
		// Resolving at call time makes the text follow the current locale.
		return context.getString(resId);
	}
}
