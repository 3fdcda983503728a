/*
 * Requests one page of the game center from the gamecenter path, adding page into the caller's
 * params map.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * A page of the game center.
 */
public class GetGameCenterInfoThread extends BaseInfoThread {
	public GetGameCenterInfoThread(Handler handler, Map<String, String> params, Context context, int page) {
		super(handler, params, context, "gamecenter", page);
	}
}
