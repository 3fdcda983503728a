// Replaces the maker's utility library com.dm.codelib (not served by any registry).
package com.dm.codelib.utils;

import android.app.Activity;
import android.content.Context;

public class ActivityUtil {
	/** True only for an Activity that is neither finishing nor destroyed. */
	public static boolean exists(Context context) {
		if (!(context instanceof Activity)) {
			return false;
		}
		Activity activity = (Activity) context;
		return !activity.isFinishing() && !activity.isDestroyed();
	}
}
