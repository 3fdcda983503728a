/*
 * Requests the embedded banner ads from the banner path, for BannerView and ChangeImageView alike.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The embedded banner's ads.
 */
public class GetBannerInfoThread extends BaseInfoThread {
	public GetBannerInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "banner");
	}
}
