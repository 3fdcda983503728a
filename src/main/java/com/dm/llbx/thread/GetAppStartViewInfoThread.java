/*
 * Requests the splash ads from the appstart path; the handler then gets what 1 or -1.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The splash ads.
 */
public class GetAppStartViewInfoThread extends BaseInfoThread {
	public GetAppStartViewInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "appstart");
	}
}
