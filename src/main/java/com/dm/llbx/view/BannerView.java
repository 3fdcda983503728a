/*
 * Embedded banner that starts fetching the banner ads as soon as it is built and stays GONE until
 * a reply brings at least one showable ad. showAds then picks which child views appear according
 * to bvType and fills in the first ad's name, text and image. For the double look it also fills a
 * second row from the second ad. All ads shown are recorded in one batch at position 7. The static
 * canShow makes its own fetch and only reports whether an ad could show.
 */
package com.dm.llbx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.host.listen.CanShowCallback;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.thread.GetBannerInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 嵌入式banner: the first banner ad that can show, in the look that bvType (DMSDK.BV_TYPE_) picks.
 * It stays hidden until an ad arrives.
 */
public class BannerView extends LinearLayout {
	private static final int POSITION = 7;
	private Context context;
	private String bvType;
	private boolean autoDL;
	private View content;
	private View lin_two;
	private ImageView img_pic;
	private ImageView img_icon;
	private ImageView img_icon_two;
	private TextView tv_name;
	private TextView tv_ms;
	private TextView tv_download;
	private TextView tv_name_two;

	public BannerView(Context context, String bvType, boolean autoDL, int imgh) {
		super(context);
		this.context = context;
		this.bvType = bvType;
		this.autoDL = autoDL;
		LayoutInflater.from(context).inflate(App.getIdByName(context, "layout", "dm_banner"), this);
		content = findViewById(App.getIdByName(context, "id", "dm_banner_content"));
		lin_two = findViewById(App.getIdByName(context, "id", "dm_banner_lin_two"));
		img_pic = (ImageView) findViewById(App.getIdByName(context, "id", "dm_banner_img_pic"));
		img_icon = (ImageView) findViewById(App.getIdByName(context, "id", "dm_banner_img_icon"));
		img_icon_two = (ImageView) findViewById(App.getIdByName(context, "id", "dm_banner_img_icon_two"));
		tv_name = (TextView) findViewById(App.getIdByName(context, "id", "dm_banner_tv_name"));
		tv_ms = (TextView) findViewById(App.getIdByName(context, "id", "dm_banner_tv_ms"));
		tv_download = (TextView) findViewById(App.getIdByName(context, "id", "dm_banner_tv_download"));
		tv_name_two = (TextView) findViewById(App.getIdByName(context, "id", "dm_banner_tv_name_two"));
		// The full-picture look stretches the picture across the width; every look gets the
		// caller's imgh as the picture's height in pixels.
		img_pic.setLayoutParams(new LinearLayout.LayoutParams(DMSDK.BV_TYPE_FULL_IMG_VIEW.equals(bvType)
				? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, imgh));
		setVisibility(View.GONE);
		ThreadPoolUtil.doThread(new GetBannerInfoThread(handler_info, App.getUserBaseDeviceInfo(context), context));
	}

	private Handler handler_info = new Handler() {
		public void handleMessage(Message msg) {
			// Only a reply (what 1) is handled; a failed fetch leaves the banner hidden.
			if (msg.what == 1) {
				try {
					ArrayList<AppInfo> list = ADInfoHelper.getCanShowAppInfoArray(context,
							new JSONArray((String) msg.obj), false);
					OtherSdk.checkJDs(context, list, new OtherSdk.TasksListener() {
						@Override
						public void ok(ArrayList<AppInfo> apps) {
							if (!apps.isEmpty()) {
								showAds(apps);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void showAds(ArrayList<AppInfo> apps) {
		final AppInfo info = apps.get(0);
		boolean full = DMSDK.BV_TYPE_FULL_IMG_VIEW.equals(bvType);
		boolean twhp = DMSDK.BV_TYPE_TWHP_VIEW.equals(bvType);
		// basic covers every bvType other than the four named here, so the blue, white and any
		// unknown value get name, text and download button.
		boolean basic = !full && !twhp && !DMSDK.BV_TYPE_ICON_VIEW.equals(bvType)
				&& !DMSDK.BV_TYPE_DOUBLE_VIEW.equals(bvType);
		// Resulting rows: full shows only the picture; twhp shows picture, name and text; icon and
		// double show icon and name; basic shows icon, name, text and button.
		img_pic.setVisibility(full || twhp ? View.VISIBLE : View.GONE);
		img_icon.setVisibility(full || twhp ? View.GONE : View.VISIBLE);
		tv_name.setVisibility(full ? View.GONE : View.VISIBLE);
		tv_ms.setVisibility(basic || twhp ? View.VISIBLE : View.GONE);
		tv_download.setVisibility(basic ? View.VISIBLE : View.GONE);
		if (DMSDK.BV_TYPE_BULE_VIEW.equals(bvType)) {
			content.setBackgroundColor(Color.parseColor("#bbdefb"));
		} else if (DMSDK.BV_TYPE_WHITE_VIEW.equals(bvType)) {
			content.setBackgroundColor(Color.WHITE);
		}
		tv_name.setText(info.getAppName());
		tv_ms.setText(info.getAppMs());
		// The picture looks load the ad's large picture into img_pic; the others load its icon
		// into img_icon.
		loadImage(full || twhp ? info.getAppPicUrl() : info.getAppIconUrl(), full || twhp ? img_pic : img_icon);
		ViewOm.setTextView(context, tv_download, info, POSITION);
		// autoDL: a tap anywhere acts as the button
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// autoDL is handed on to ViewOm.processClick, which decides what a tap on the
				// whole banner does.
				ViewOm.processClick(context, info, POSITION, autoDL);
			}
		});
		ArrayList<AppInfo> shown = new ArrayList<AppInfo>();
		shown.add(info);
		// The second row is filled only for the double look with two or more ads; otherwise
		// lin_two keeps the visibility its layout gives it.
		if (DMSDK.BV_TYPE_DOUBLE_VIEW.equals(bvType) && apps.size() > 1) {
			AppInfo two = apps.get(1);
			lin_two.setVisibility(View.VISIBLE);
			tv_name_two.setText(two.getAppName());
			loadImage(two.getAppIconUrl(), img_icon_two);
			ViewOm.setBaseView(context, lin_two, two, POSITION);
			shown.add(two);
		}
		setVisibility(View.VISIBLE);
		// ADRecord.appShow takes a list of groups; here a single group holds the one or two ads
		// shown together.
		ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
		record.add(shown);
		ADRecord.appShow(context, record, POSITION);
	}

	private void loadImage(String url, final ImageView view) {
		ImageDownloader.imageDownload(url, context, new ImageDownloader.OnImageDownload() {
			@Override
			public void onDownloadSucc(Bitmap bitmap, String path) {
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		}, 400);
	}

	/** True when the banner reply holds an ad that can show. */
	public static void canShow(final Context context, final CanShowCallback canShowCallback) {
		// Each call gets a fresh handler and a fresh fetch, and answers once. The answer is false
		// on a failed fetch, unparsable JSON or no showable ad.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				boolean canShow = false;
				if (msg.what == 1) {
					try {
						canShow = ADInfoHelper.getCanShowAppInfo(context, new JSONArray((String) msg.obj), false) != null;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				canShowCallback.onResult(canShow);
			}
		};
		ThreadPoolUtil.doThread(new GetBannerInfoThread(handler, App.getUserBaseDeviceInfo(context), context));
	}
}
