/*
 * Requests the exit dialog's ads from the hintdialog path, sending the caller's params as form
 * fields.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * The exit dialog's ads.
 */
public class GetHintDialogInfoThread extends BaseInfoThread {
	public GetHintDialogInfoThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "hintdialog");
	}
}
