package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The all-info reply: the push, short-banner and bottom-banner ads.
 */
public class GeAllInfoThread extends BaseInfoThread {
	public GeAllInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "allinfo");
	}
}
