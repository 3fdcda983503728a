// Replaces the maker's utility library com.dm.codelib (not served by any registry).
package com.dm.codelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppUtil {
	public static boolean checkApkExist(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void createDeskShortCut(Context context, String name, int iconRes, Class<?> cls, int type) {
		createDeskShortCut(context, name, iconRes, cls, type, null, null);
	}

	/** Asks the launcher for a desk shortcut that starts cls with the extras type, title and url. */
	public static void createDeskShortCut(Context context, String name, int iconRes, Class<?> cls, int type,
			String title, String url) {
		Intent target = new Intent(context, cls);
		target.putExtra("type", type);
		target.putExtra("title", title);
		target.putExtra("url", url);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconRes));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}
}
