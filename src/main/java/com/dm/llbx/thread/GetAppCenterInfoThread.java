/*
 * Requests one page of the app center from the appcenter path, adding page into the caller's
 * params map.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * A page of the app center.
 */
public class GetAppCenterInfoThread extends BaseInfoThread {
	public GetAppCenterInfoThread(Handler handler, Map<String, String> params, Context context, int page) {
		super(handler, params, context, "appcenter", page);
	}
}
