/*
 * Requests the bottom banner ads from the bombanner path; no page is sent, so params stay
 * untouched.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The bottom banner's ads.
 */
public class GetBomBannerInfoThread extends BaseInfoThread {
	public GetBomBannerInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "bombanner");
	}
}
