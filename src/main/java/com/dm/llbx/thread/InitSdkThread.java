/*
 * Posts to the init path and copies the listed settings out of the reply's JSON object. This runs
 * on the pool thread, before the handler hears of the reply.
 */
package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.llbx.common.SDKStringCacheUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the SDK's settings and stores each where its reader looks.
 */
public class InitSdkThread extends BaseInfoThread {
	private static final String[] STRING_KEYS = { "HintDialog_Mode", "UnLockPushPingLv",
			"END_VIEW_COLUMN_ONE_TITLE", "END_VIEW_COLUMN_ONE_CON" };
	private static final String[] INT_KEYS = { "triggerrate", "desktopsideslip" };

	public InitSdkThread(Handler handler, Map<String, String> params, Context context) {
		super(handler, params, context, "init");
	}

	@Override
	protected void onReply(String reply) {
		// A key missing from the reply keeps its stored value. A reply that is not a JSON object,
		// or an int key whose value is not numeric, throws, and every key after it is skipped.
		try {
			JSONObject object = new JSONObject(reply);
			for (String key : STRING_KEYS) {
				if (object.has(key)) {
					SDKStringCacheUtil.putString(key, object.getString(key), context);
				}
			}
			for (String key : INT_KEYS) {
				if (object.has(key)) {
					SharedPreferencesUtil.putInt(context, key, object.getInt(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
