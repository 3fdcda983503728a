package com.dm.llbx.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.codelib.download.DownLServiceUtil;
import com.dm.codelib.utils.AppUtil;
import com.dm.codelib.utils.TextUtil;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.info.ConFigFile;

import java.io.File;
import java.util.List;

/**
 * Binds an ad to the views that show it, and opens it when they are tapped.
 */
public class ViewOm {
	/** The button's word by the ad's state; a tap on it opens the ad. */
	public static void setTextView(final Context context, TextView textView, final AppInfo info,
			final int position) {
		setTextViewText(context, textView, info);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processClick(context, info, position, true);
			}
		});
	}

	public static void setTextViewText(Context context, TextView textView, AppInfo info) {
		if (!info.isApp()) {
			textView.setText("查看");
		} else if (AppUtil.checkApkExist(context, info.getPackageName())) {
			textView.setText("打开");
		} else if (getApkFile(context, info).isFile()) {
			textView.setText("安装");
		} else {
			textView.setText("下载");
		}
	}

	/** A tap anywhere on the view opens the ad. */
	public static void setBaseView(final Context context, View view, final AppInfo info, final int position) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processClick(context, info, position, false);
			}
		});
	}

	/**
	 * An installed app is launched, a downloaded one installed, an app to download is downloaded
	 * (from a tap beside the button, one that has a link opens it instead); any other ad opens its
	 * link.
	 */
	public static void processClick(Context context, AppInfo info, int position, boolean fromButton) {
		ADRecord.appClick(context, info.getAppId(), info.getAD_ID() + "", position);
		File apk = getApkFile(context, info);
		if (!info.isApp()) {
			openUrl(context, info.getUrl());
		} else if (AppUtil.checkApkExist(context, info.getPackageName())) {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.getPackageName());
			if (intent != null) {
				OmAction.startActivity(context, intent);
			}
		} else if (apk.isFile()) {
			DownLServiceUtil.install(context, apk);
		} else if (!fromButton && TextUtil.notNull(info.getUrl())) {
			openUrl(context, info.getUrl());
		} else {
			DownLServiceUtil.download(context, info.getDownUrl(), apk);
		}
	}

	/** The end view's speed-up: ends the background processes of other apps. */
	public static void doJiaSu(Context context, int position) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		int count = 0;
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
						&& !process.processName.equals(context.getPackageName())) {
					for (String packageName : process.pkgList) {
						manager.killBackgroundProcesses(packageName);
					}
					count++;
				}
			}
		}
		Toast.makeText(context, "已结束" + count + "个后台程序", Toast.LENGTH_SHORT).show();
	}

	private static void openUrl(Context context, String url) {
		OmAction.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static File getApkFile(Context context, AppInfo info) {
		return new File(ConFigFile.getSD_Download(context), info.getPackageName() + ".apk");
	}
}
