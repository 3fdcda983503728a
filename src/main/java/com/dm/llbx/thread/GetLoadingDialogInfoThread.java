/*
 * Requests the full-screen rotating ads from the loadingdialog path, sending the caller's params
 * as form fields.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The full-screen rotating ads.
 */
public class GetLoadingDialogInfoThread extends BaseInfoThread {
	public GetLoadingDialogInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "loadingdialog");
	}
}
