// Replaces the maker's utility library com.dm.codelib (not served by any registry): the SDK's log.
package com.dm.codelib.utils;

import android.content.Context;
import android.util.Log;

public class LOG {
	private static final String TAG = "DMSDK";

	/** Off until DMSDK.init finds the log switch file. */
	public static boolean CANPRINT = false;

	public static void v(String msg) {
		if (CANPRINT) {
			Log.v(TAG, msg);
		}
	}

	public static void s(Context context, String msg) {
		if (CANPRINT) {
			Log.v(TAG, context.getClass().getSimpleName() + ": " + msg);
		}
	}
}
