package com.dm.llbx.common;

import android.content.Context;
import android.os.Build;

import com.dm.codelib.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class App {
	/** A resource of the SDK, found by name in the context's package. */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** A new map of the parameters that every request to the ad server sends. */
	public static Map<String, String> getUserBaseDeviceInfo(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appID", SharedPreferencesUtil.getInt(context, "appID", 0) + "");
		params.put("ChannelName", SharedPreferencesUtil.getString(context, "ChannelName", ""));
		params.put("packageName", context.getPackageName());
		params.put("model", Build.MODEL);
		params.put("version", Build.VERSION.RELEASE);
		return params;
	}
}
