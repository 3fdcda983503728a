/*
 * Requests one page of the end view from the endview path, adding page into the caller's params
 * map.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * A page of the end view.
 */
public class GetEndViewInfoThread extends BaseInfoThread {
	public GetEndViewInfoThread(Handler handler, Map<String, String> params, Context context, int page) {
		super(handler, params, context, "endview", page);
	}
}
