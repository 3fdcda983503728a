/*
 * Full-screen splash dialog. show() opens it, arms a fallback close after showTime seconds and
 * fetches the splash ads on the pool. The chosen ad is passed through OtherSdk and its picture is
 * downloaded. Only when that picture arrives while the dialog is still open does the ad appear,
 * cancel the fallback and start a one-second countdown on the skip text. Every close goes through
 * dismiss(), which clears all pending messages.
 */
package com.dm.llbx.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetAppStartViewInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 开屏广告: covers the screen, shows the first splash ad once its picture loads, and closes by
 * itself showTime seconds after it opens when no ad shows, or adTime seconds after the ad shows.
 */
public class AppStartDialog extends Dialog {
	private static final int POSITION = 1;
	private Context context;
	private int showTime;
	private int adTime;
	private int timeLeft;
	private ImageView img;
	private TextView tv_skip;

	public AppStartDialog(Context context, int showTime, int adTime) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.context = context;
		this.showTime = showTime;
		this.adTime = adTime;
		View view = LayoutInflater.from(context).inflate(App.getIdByName(context, "layout", "dm_appstart"), null);
		img = (ImageView) view.findViewById(App.getIdByName(context, "id", "dm_appstart_img"));
		tv_skip = (TextView) view.findViewById(App.getIdByName(context, "id", "dm_appstart_tv_skip"));
		tv_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
	}

	@Override
	public void show() {
		super.show();
		// For example, showTime 3 posts message 100 after 3000 ms, which closes the dialog unless
		// an ad picture has arrived first.
		handler_info.sendEmptyMessageDelayed(100, showTime * 1000);
		ThreadPoolUtil.doThread(new GetAppStartViewInfoThread(handler_info, App.getUserBaseDeviceInfo(context),
				context));
	}

	@Override
	public void dismiss() {
		// Clearing every message stops a queued countdown tick, late close or ad reply from acting
		// on a dialog already shut.
		handler_info.removeCallbacksAndMessages(null);
		super.dismiss();
	}

	// 1: ad list loaded, 100: time is up, 101: count the skip word down
	private Handler handler_info = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					AppInfo info = ADInfoHelper.getCanShowAppInfo(context, new JSONArray((String) msg.obj), false);
					OtherSdk.checkJD(context, info, new OtherSdk.TaskListener() {
						@Override
						public void ok(AppInfo info) {
							if (info != null) {
								showAd(info);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 100:
				dismiss();
				break;
			case 101:
				tv_skip.setText("跳过 " + timeLeft);
				// Trace with adTime 2: the text reads 跳过 2, then 跳过 1, then 跳过 0, and the dialog
				// closes about two seconds after the ad appears.
				if (timeLeft-- > 0) {
					sendEmptyMessageDelayed(101, 1000);
				} else {
					dismiss();
				}
				break;
			}
		}
	};

	private void showAd(final AppInfo info) {
		ImageDownloader.imageDownload(info.getAppPicUrl(), context, new ImageDownloader.OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap, String path) {
				// The download can finish after a skip or after the fallback close; in that case
				// nothing is shown or recorded.
				if (bitmap == null || !isShowing()) {
					return;
				}
				img.setImageBitmap(bitmap);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						ViewOm.processClick(context, info, POSITION, false);
					}
				});
				ADRecord.appShow(context, info.getAppId(), info.getAD_ID() + "", POSITION);
				// The fallback close is removed so it cannot cut the ad short; from here the
				// countdown decides when the dialog closes.
				handler_info.removeMessages(100);
				timeLeft = adTime;
				handler_info.sendEmptyMessage(101);
			}
		}, 800);
	}
}
