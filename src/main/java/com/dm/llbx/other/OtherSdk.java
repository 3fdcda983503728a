package com.dm.llbx.other;

import android.content.Context;

import com.dm.llbx.info.AppInfo;

import java.util.ArrayList;

/**
 * A plain stand-in for JD's ad SDK, which is an ad service and not part of this build: JD items
 * come complete from the ad server, so each check hands the ads on as they are.
 */
public class OtherSdk {
	public interface TaskListener {
		void ok(AppInfo app);
	}

	public interface TasksListener {
		void ok(ArrayList<AppInfo> apps);
	}

	public static void checkJD(Context context, AppInfo info, TaskListener listener) {
		listener.ok(info);
	}

	/** The list without nulls. */
	public static void checkJDs(Context context, ArrayList<AppInfo> infos, TasksListener listener) {
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		for (AppInfo info : infos) {
			if (info != null) {
				result.add(info);
			}
		}
		listener.ok(result);
	}

	/** The first ad, or null. */
	public static void checkJDsOnlyOne(Context context, ArrayList<AppInfo> infos, TaskListener listener) {
		listener.ok(infos.isEmpty() ? null : infos.get(0));
	}
}
