/*
 * Top popup bar. showView() fetches the short-banner ads on the pool. The chosen ad is checked
 * through OtherSdk and shown only while the host passes ActivityUtil.exists. It is recorded at
 * position 10, placed at the top of the host's window with its name and icon, and closed by
 * message 123 three seconds later. A tap on the bar closes it and hands the ad to
 * ViewOm.processClick; the close icon only closes it.
 */
package com.dm.llbx.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dm.codelib.utils.ActivityUtil;
import com.dm.codelib.utils.ImageDownloader;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetShortBannerInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import org.json.JSONArray;

/**
 * 顶部短banner: a short bar at the top of the screen that closes itself after 3 seconds.
 */
public class ShortBannerView extends PopupWindow {
	private static final int POSITION = 10;
	private Context context;
	private View conn;
	private ImageView icon;
	private TextView name;

	public ShortBannerView(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(App.getIdByName(context, "layout", "dm_banner_short"), null);
		conn = view.findViewById(App.getIdByName(context, "id", "dm_banner_short_content"));
		icon = (ImageView) view.findViewById(App.getIdByName(context, "id", "dm_banner_short_img_icon"));
		name = (TextView) view.findViewById(App.getIdByName(context, "id", "dm_banner_short_txt_name"));
		view.findViewById(App.getIdByName(context, "id", "dm_banner_short_img_close")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		setContentView(view);
		setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
	}

	public void showView() {
		ThreadPoolUtil.doThread(new GetShortBannerInfoThread(handler_info, App.getUserBaseDeviceInfo(context),
				context));
	}

	@Override
	public void dismiss() {
		// Dropping message 123 means an early close, by tap or icon, leaves no timer that could
		// later dismiss a newer showing.
		handler_info.removeMessages(123);
		super.dismiss();
	}

	private Handler handler_info = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					AppInfo info = ADInfoHelper.getCanShowAppInfo(context, new JSONArray((String) msg.obj), false);
					OtherSdk.checkJD(context, info, new OtherSdk.TaskListener() {
						@Override
						public void ok(AppInfo info) {
							if (info != null && ActivityUtil.exists(context)) {
								show(info);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 123:
				// The user may already have closed the bar, or the activity may be gone, before
				// the three seconds pass.
				if (ActivityUtil.exists(context) && isShowing()) {
					dismiss();
				}
				break;
			}
		}
	};

	private void show(final AppInfo info) {
		// The show is recorded before the icon downloads, so it counts even when the icon never
		// arrives.
		ADRecord.appShow(context, info.getAppId(), info.getAD_ID() + "", POSITION);
		// context must be an Activity: its decor view is the anchor, and the bar sits at the top,
		// centred horizontally.
		showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		name.setText(info.getAppName());
		ImageDownloader.imageDownload(info.getAppIconUrl(), context, new ImageDownloader.OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap, String path) {
				if (bitmap != null) {
					icon.setImageBitmap(bitmap);
				}
			}
		}, 200);
		conn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				ViewOm.processClick(context, info, POSITION, false);
			}
		});
		// 3秒后自动关闭
		handler_info.sendEmptyMessageDelayed(123, 3000);
	}
}
