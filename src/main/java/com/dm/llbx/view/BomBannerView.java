/*
 * Shows one bottom banner ad in a full-width popup window. showView starts GetBomBannerInfoThread
 * on the thread pool with handler_info. A message with what 1 carrying a JSON array string leads
 * to picking one showable AppInfo and passing it through OtherSdk.checkJD. The callback then
 * records the show, pops the banner up at the bottom and fills in the icon, name, description and
 * download label. A daemon Timer posts message 123 five seconds later to close the banner, and
 * dismiss cancels that timer, so the timer field is shared between the handler and dismiss.
 */
package com.dm.llbx.view;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.codelib.utils.ActivityUtil;
import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.LOG;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetBomBannerInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 底部banner
 */
public class BomBannerView extends PopupWindow {
	private Context context;

	private RelativeLayout conn;
	private ImageView icon;
	private ImageView close;
	private TextView name;
	private TextView ms;
	private TextView download;

	/**
	 * Views are looked up by resource name through App.getIdByName, so the layout dm_banner_bom
	 * must define every id listed here.
	 */
	public BomBannerView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(App.getIdByName(context, "layout",
				"dm_banner_bom"), null);

		conn = (RelativeLayout) view.findViewById(App.getIdByName(context,
				"id", "dm_banner_bom_content"));

		icon = (ImageView) view.findViewById(App.getIdByName(context, "id",
				"dm_banner_bom_img_icon"));

		close = (ImageView) view.findViewById(App.getIdByName(context, "id",
				"dm_banner_bom_img_close"));
		name = (TextView) view.findViewById(App.getIdByName(context, "id",
				"dm_banner_bom_txt_name"));
		ms = (TextView) view.findViewById(App.getIdByName(context, "id",
				"dm_banner_bom_txt_ms"));
		download = (TextView) view.findViewById(App.getIdByName(context, "id",
				"dm_banner_bom_txt_download"));

		this.setContentView(view);
		this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// A non-null background is what lets a PopupWindow be closed by outside touches and back
		// on older Android versions; an empty BitmapDrawable serves for that.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(App.getIdByName(context, "style",
				"dm_style_pop_bom"));
	}

	/**
	 * Created without an explicit Looper, the handler binds to the thread that builds the view, so
	 * the view must be constructed on a looper thread such as the main one.
	 */
	private Handler handler_info = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				final String jsonStr = (String) msg.obj;
				LOG.v(jsonStr);
				try {
					JSONArray array = new JSONArray(jsonStr);
					AppInfo info = ADInfoHelper.getCanShowAppInfo(context,
							array, false);
					OtherSdk.checkJD(context, info,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(final AppInfo info) {

									if (info == null) {
										return;
									}
									// Nothing is shown once ActivityUtil.exists reports the
									// context gone, since showAtLocation needs a live window.
									if (!ActivityUtil.exists(context)) {
										return;
									}

									// Records the impression with placement code 11, the same code
									// that both click paths pass to processClick.
									ADRecord.appShow(context,
											info.getAppId(),
											"" + info.getAD_ID(),
											11);

									LOG.v("showAtLocation");
									// icon serves only as the anchor that supplies the window
									// token; the position comes from the gravity and the zero
									// offsets.
									showAtLocation(icon, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

									ImageDownloader.imageDownload(
											info.getAppIconUrl(), context,
											new ImageDownloader.OnImageDownload() {

												@Override
												public void onDownloadSucc(
														Bitmap bitmap,
														String url) {
													if (bitmap != null) {
														icon.setImageBitmap(bitmap);
													}
												}
											}, 200);
									name.setText(info.getAppName());
									ms.setText(info.getAppMs());
									ViewOm.setTextViewText(context, download,
											info);

									// The download button passes true and the content area passes
									// false to processClick. Each first dismisses the banner,
									// which also stops the auto-close timer.
									download.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											BomBannerView.this.dismiss();
											ViewOm.processClick(context,
													info,
													11, true);
										}
									});

									conn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											BomBannerView.this.dismiss();
											ViewOm.processClick(context,
													info,
													11, false);
										}
									});

									close.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											BomBannerView.this.dismiss();
										}
									});

									// 5秒后自动关闭
									timer = new Timer(true);
									TimerTask task = new TimerTask() {
										public void run() {
											handler_info.sendEmptyMessage(123);
										}
									};
									timer.schedule(task, 5 * 1000);
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 123:
				if (!ActivityUtil.exists(context)) {
					// the page is gone: only the timer is ended
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					return;
				}
				// The isShowing check skips a second dismiss when the user has already closed the
				// banner.
				if (BomBannerView.this.isShowing()) {
					try {
						BomBannerView.this.dismiss();
					} catch (Exception e) {
						LOG.v("AppStartDialog. e = " + e.toString());
					}
				}
				break;
			}
		}
	};

	@Override
	public void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.dismiss();
	}

	private Timer timer = null;

	public void showView() {
		// Nothing appears here directly: the popup shows only after the thread posts what 1 and
		// checkJD returns a non-null AppInfo.
		ThreadPoolUtil.doThread(new GetBomBannerInfoThread(handler_info,
				App.getUserBaseDeviceInfo(context), context));
	}
}
