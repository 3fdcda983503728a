// Replaces the maker's utility library com.dm.codelib (not served by any registry): APK downloads.
package com.dm.codelib.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dm.codelib.utils.FileUtil;
import com.dm.codelib.utils.LOG;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownLServiceUtil {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

	/** The action broadcast when a download is done. */
	public static String getBROADCAST_DOWNLOAD_OK(Context context) {
		return context.getPackageName() + ".DOWNLOAD_OK";
	}

	/** Fetches the APK at url into file on a pool thread; when done, broadcasts it and opens the installer. */
	public static void download(final Context context, final String url, final File file) {
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					FileUtil.downloadFile(url, file);
				} catch (IOException e) {
					LOG.v("download " + url + ": " + e);
					return;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						context.sendBroadcast(new Intent(getBROADCAST_DOWNLOAD_OK(context)));
						install(context, file);
					}
				});
			}
		});
	}

	public static void install(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
