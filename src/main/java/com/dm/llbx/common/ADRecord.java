package com.dm.llbx.common;

import android.content.Context;

import com.dm.llbx.info.AppInfo;
import com.dm.llbx.thread.BaseInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reports shows and clicks of ads to the ad server, with the place (position) they were seen in.
 */
public class ADRecord {
	/** Null entries are skipped. */
	public static void appShow(Context context, ArrayList<ArrayList<AppInfo>> lists, int position) {
		for (ArrayList<AppInfo> list : lists) {
			for (AppInfo info : list) {
				if (info != null) {
					appShow(context, info.getAppId(), info.getAD_ID() + "", position);
				}
			}
		}
	}

	public static void appShow(Context context, String appId, String adId, int position) {
		record(context, "record/show", appId, adId, position);
	}

	public static void appClick(Context context, String appId, String adId, int position) {
		record(context, "record/click", appId, adId, position);
	}

	private static void record(Context context, String path, String appId, String adId, int position) {
		Map<String, String> params = App.getUserBaseDeviceInfo(context);
		params.put("appId", appId);
		params.put("adId", adId);
		params.put("position", position + "");
		ThreadPoolUtil.doThread(new BaseInfoThread(null, params, context, path) {
		});
	}
}
