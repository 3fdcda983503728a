package com.dm.llbx.common;

import android.content.Context;

import com.dm.codelib.utils.AppUtil;
import com.dm.llbx.info.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the ads that can show out of a reply: an app to download that is already installed can't,
 * unless showInstalled is true. Entries that are not objects are skipped.
 */
public class ADInfoHelper {
	public static ArrayList<AppInfo> getCanShowAppInfoArray(Context context, JSONArray array,
			boolean showInstalled) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && canShow(context, new AppInfo(object), showInstalled)) {
				list.add(new AppInfo(object));
			}
		}
		return list;
	}

	public static AppInfo getCanShowAppInfo(Context context, JSONArray array, boolean showInstalled) {
		ArrayList<AppInfo> list = getCanShowAppInfoArray(context, array, showInstalled);
		return list.isEmpty() ? null : list.get(0);
	}

	public static JSONObject getCanShowJSONObject(Context context, JSONArray array, boolean showInstalled) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && canShow(context, new AppInfo(object), showInstalled)) {
				return object;
			}
		}
		return null;
	}

	/** Fills the host's result list of DMSDK.getAdInfo. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void change(ArrayList<AppInfo> infos, ArrayList resultList) {
		resultList.addAll(infos);
	}

	private static boolean canShow(Context context, AppInfo info, boolean showInstalled) {
		return showInstalled || !info.isApp() || !AppUtil.checkApkExist(context, info.getPackageName());
	}
}
