/*
 * Requests the short banner ads from the shortbanner path; ShortBannerView parses the reply as a
 * JSON array.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The short banner's ads.
 */
public class GetShortBannerInfoThread extends BaseInfoThread {
	public GetShortBannerInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "shortbanner");
	}
}
