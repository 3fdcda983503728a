package com.dm.llbx.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dm.codelib.utils.AppUtil;
import com.dm.codelib.utils.FileUtil;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.EntranceActivity;
import com.dm.host.ResidentService;
import com.dm.llbx.info.ConFigFile;

import java.io.UnsupportedEncodingException;

/**
 * Opens the SDK's screens, and keeps one ResidentService among the apps that carry the SDK: a
 * record file in the shared SD folder names the package whose service runs.
 */
public class OmAction {
	public static void showFindCenter(Context context) {
		startActivity(context, new Intent(context, EntranceActivity.class).putExtra("type",
				EntranceActivity.TYPE_FIND));
	}

	public static void showEndView(Context context, int downid, String detailId, String dbtext, int type,
			boolean installImp) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("iconid", downid);
		bundle.putString("title", detailId);
		bundle.putString("con", dbtext);
		bundle.putBoolean("hideSpeed", installImp);
		startActivity(context, new Intent(context, EntranceActivity.class)
				.putExtra("type", EntranceActivity.TYPE_END).putExtra("endview", bundle));
	}

	/** NEW_TASK where the context is not an Activity. */
	public static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Claims the service where the record is empty, then checks. */
	public static void initResidentService(Context context) {
		if (!TextUtil.notNull(readOwner(context))) {
			claimResidentService(context);
		}
		checkResidentService(context);
	}

	/** Starts the service where the record names this app, claiming it when its owner is gone. */
	public static void checkResidentService(Context context) {
		String owner = readOwner(context);
		if (TextUtil.notNull(owner) && !owner.equals(context.getPackageName())
				&& !AppUtil.checkApkExist(context, owner)) {
			claimResidentService(context);
			owner = context.getPackageName();
		}
		if (context.getPackageName().equals(owner)) {
			context.startService(new Intent(context, ResidentService.class));
		}
	}

	public static void installResidentService(Context context, String packageName) {
		if (packageName.equals(context.getPackageName())) {
			claimResidentService(context);
		}
		checkResidentService(context);
	}

	public static void uninstallResidentService(Context context, String packageName) {
		if (packageName.equals(readOwner(context))) {
			claimResidentService(context);
			checkResidentService(context);
		}
	}

	private static String readOwner(Context context) {
		return FileUtil.readSDCardFile(ConFigFile.getFile_ResidentServiceRecord(context));
	}

	private static void claimResidentService(Context context) {
		try {
			FileUtil.writeSDCardFile(ConFigFile.getFile_ResidentServiceRecord(context), context
					.getPackageName().getBytes("utf-8"), false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
