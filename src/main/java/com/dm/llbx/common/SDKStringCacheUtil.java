package com.dm.llbx.common;

import android.content.Context;

import com.dm.codelib.utils.SharedPreferencesUtil;

/**
 * The settings that InitSdkThread stored from the ad server.
 */
public class SDKStringCacheUtil {
	private static final String PREFIX = "sdkstring_";

	public static void putString(String key, String value, Context context) {
		SharedPreferencesUtil.putString(context, PREFIX + key, value);
	}

	public static String getString(String key, String defValue, Context context) {
		return SharedPreferencesUtil.getString(context, PREFIX + key, defValue);
	}

	public static int getInt(String key, int defValue, Context context) {
		try {
			return Integer.parseInt(getString(key, defValue + "", context));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static int getInt(String key, Context context) {
		return getInt(key, 0, context);
	}
}
