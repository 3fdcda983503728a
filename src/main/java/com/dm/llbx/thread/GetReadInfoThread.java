/*
 * Requests one page of the read center from the readcenter path, adding page into the caller's
 * params map.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * A page of the read center.
 */
public class GetReadInfoThread extends BaseInfoThread {
	public GetReadInfoThread(Handler handler, Map<String, String> params, Context context, int page) {
		super(handler, params, context, "readcenter", page);
	}
}
