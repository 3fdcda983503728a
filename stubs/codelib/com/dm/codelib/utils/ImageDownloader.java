// Replaces the maker's utility library com.dm.codelib (not served by any registry): images
// fetched on a pool thread into a cache file, decoded scaled down, handed back on the main thread.
package com.dm.codelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {
	public interface OnImageDownload {
		void onDownloadSucc(Bitmap bitmap, String path);
	}

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

	/** The bitmap is null when the url is empty or the fetch fails. */
	public static void imageDownload(final String url, Context context, final OnImageDownload listener,
			final int size) {
		final Handler main = new Handler(Looper.getMainLooper());
		final File file = new File(context.getCacheDir(), "dm_img_" + (url == null ? 0 : url.hashCode()));
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (TextUtil.notNull(url)) {
					try {
						if (!file.isFile()) {
							FileUtil.downloadFile(url, file);
						}
						bitmap = decode(file.getPath(), size);
					} catch (IOException e) {
						LOG.v("imageDownload " + url + ": " + e);
					}
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloadSucc(result, file.getPath());
					}
				});
			}
		});
	}

	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= size
				&& options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
