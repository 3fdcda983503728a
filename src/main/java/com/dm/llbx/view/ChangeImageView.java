/*
 * Image view that fetches the banner ads once when built. Then, every imgh milliseconds, it
 * downloads the next ad's picture, shows it and records the show at position 8. A tap opens the ad
 * whose picture is on screen, not the one being fetched.
 */
package com.dm.llbx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetBannerInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns through the banner ads' pictures, one every imgh milliseconds; a tap opens the ad on show.
 */
public class ChangeImageView extends ImageView {
	private static final int POSITION = 8;
	private Context context;
	private int imgh;
	private ArrayList<AppInfo> infos = new ArrayList<AppInfo>();
	/**
	 * Set only once a picture has loaded, so until the first picture shows it stays null and taps
	 * do nothing.
	 */
	private AppInfo curr_info = null;
	private int index = 0;

	public ChangeImageView(final Context context, int imgh) {
		super(context);
		this.context = context;
		this.imgh = imgh;
		setScaleType(ScaleType.FIT_XY);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curr_info != null) {
					ViewOm.processClick(context, curr_info, POSITION, false);
				}
			}
		});
		ThreadPoolUtil.doThread(new GetBannerInfoThread(handler_info, App.getUserBaseDeviceInfo(context), context));
	}

	// 1: ad list loaded, 100: show the next picture
	private Handler handler_info = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					ArrayList<AppInfo> list = ADInfoHelper.getCanShowAppInfoArray(context,
							new JSONArray((String) msg.obj), false);
					OtherSdk.checkJDs(context, list, new OtherSdk.TasksListener() {
						@Override
						public void ok(ArrayList<AppInfo> apps) {
							// An empty list makes showNext return at once, so no turning starts.
							infos = apps;
							showNext();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 100:
				showNext();
				break;
			}
		}
	};

	private void showNext() {
		if (infos.isEmpty()) {
			return;
		}
		// index only grows and the modulo wraps it: with three ads it picks 0, 1, 2, 0, 1 and so
		// on.
		final AppInfo info = infos.get(index++ % infos.size());
		ImageDownloader.imageDownload(info.getAppPicUrl(), context, new ImageDownloader.OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap, String path) {
				if (bitmap != null) {
					curr_info = info;
					setImageBitmap(bitmap);
					ADRecord.appShow(context, info.getAppId(), info.getAD_ID() + "", POSITION);
				}
			}
		}, 600);
		// The next turn is queued right away, without waiting for this download, so a slow or
		// failed picture leaves the previous one showing.
		handler_info.sendEmptyMessageDelayed(100, imgh);
	}
}
