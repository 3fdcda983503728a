/*
 * Builds a confirm dialog whose two buttons call ChooseListener.ok or cancel, and which also shows
 * one ad fetched while it is open. show launches GetHintDialogInfoThread and displays the dialog
 * at once. The JSON result comes back through handler_info, which filters showable ads, lets
 * OtherSdk.checkJDsOnlyOne pick one, records the impression and fills one of three areas: the
 * lay_jd panel for do-type 103, a downloaded image, or a text line. The chosen ad is kept in
 * curr_info. Confirming with the checkbox ticked and visible opens that ad through
 * ViewOm.processClick before ok is called. HintDialog_Mode from the SDK cache decides which side
 * holds the confirm button.
 */
package com.dm.llbx.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.MathUtil;
import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.listen.ChooseListener;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.SDKStringCacheUtil;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetHintDialogInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HintDialog extends Dialog implements View.OnClickListener {
	/** 上下文 */
	private Context context;
	/** 监听 */
	private ChooseListener chooseListener;
	private TextView leftBtn;
	private TextView rightBtn;


	private LinearLayout lin_choice;
	private CheckBox checkBox;
	private TextView tv_choice;

	private RelativeLayout img_con;
	private ImageView img;

	private LinearLayout lay_jd;
	private ImageView lay_jd_left_img;
	private TextView lay_jd_right_up_text;
	private TextView lay_jd_right_down_text;

	private LinearLayout lin_gg;
	private TextView tv_ggname;

	private String cancelText = "退出";
	private String okText = "确定";
	private int HintDialog_Mode = 0;
	/**
	 * A null or empty msg falls back to the host package name as the title; the content text and
	 * top line are always hidden.
	 */
	public HintDialog(final Context context, final ChooseListener chooseListener,
			final String msg) {
		super(context,
				App.getIdByName(context, "style", "dm_style_dialog"));
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(
				App.getIdByName(context, "layout",
						"dm_closedialog"), null);
		
		TextView dm_closedialog_tv_topline = (TextView) view
				.findViewById(App.getIdByName(context, "id",
						"dm_closedialog_tv_topline"));

		TextView dm_closedialog_tv_title = (TextView) view
				.findViewById(App.getIdByName(context, "id",
						"dm_closedialog_tv_title"));

		TextView dm_closedialog_tv_con = (TextView) view.findViewById(App
				.getIdByName(context, "id", "dm_closedialog_tv_con"));
		leftBtn = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_tv_cancel"));
		rightBtn = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_tv_ok"));
		// 设置button的监听事件

		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		
		
		lin_choice = (LinearLayout) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lin_choice"));
		checkBox = (CheckBox) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_checkbox"));
		tv_choice = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_tv_check"));
		

		img_con = (RelativeLayout) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_img_gg_con"));
		img = (ImageView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_img_gg"));
		
		lay_jd = (LinearLayout) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lay_jd"));
		lay_jd_left_img = (ImageView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lay_jd_left_img"));
		lay_jd_right_up_text = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lay_jd_right_up_text"));
		lay_jd_right_down_text = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lay_jd_right_down_text"));

		lin_gg = (LinearLayout) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_lin_gg"));
		tv_ggname = (TextView) view.findViewById(App.getIdByName(context,
				"id", "dm_closedialog_tv_name"));
		
		
		this.chooseListener = chooseListener;
		// 设置title
		if (TextUtil.notNull(msg)) {
			dm_closedialog_tv_title.setText(msg);
		}
		else{
			dm_closedialog_tv_title.setText(context.getPackageName());
		}
		

		dm_closedialog_tv_con.setVisibility(View.GONE);
		dm_closedialog_tv_topline.setVisibility(View.GONE);
		
		
		// Mode 0 keeps confirm on the right. Any other value puts confirm on the left in blue and
		// cancel on the right in grey, and onClick maps clicks by the same rule.
		HintDialog_Mode = SDKStringCacheUtil.getInt("HintDialog_Mode", context);
		if(HintDialog_Mode == 0)
		{
			rightBtn.setText(okText);
			leftBtn.setText(cancelText);
		}
		else {
			leftBtn.setTextColor(Color.parseColor("#0091ea"));
			leftBtn.setText(okText);
			
			rightBtn.setTextColor(Color.parseColor("#9c9c9c"));
			rightBtn.setText(cancelText);

		}


		setContentView(view);
	}

	@Override
	public void show() {
		// The fetch starts before super.show, but its result returns through handler_info, so the
		// dialog is already visible when the ad is filled in.
		ThreadPoolUtil.doThread(new GetHintDialogInfoThread(handler_info,
				App.getUserBaseDeviceInfo(context), context));

		super.show();
	}

	/** 点击确认 */
	private void doOk() {
		this.dismiss();

		// The ad opens only when all three hold: the box is ticked, the choice row is visible and
		// an ad was chosen. The row becomes visible only after the trigger-rate draw succeeded and
		// an ad area was filled.
		if (checkBox.isChecked() && lin_choice.getVisibility() == View.VISIBLE

		&& curr_info != null) {
			ViewOm.processClick(context, curr_info, 13, true);
		}

		// ok is called in every case, after any ad click, so chooseListener must be non-null.
		chooseListener.ok();
	}

	/** 点击取消 */
	private void doCancel() {
		this.dismiss();

		chooseListener.cancel();
	}
	
	private Handler handler_info = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				 String jsonStr = (String) msg.obj;

				try {
					boolean canShow = false;
					// triggerrate defaults to 100 when it is not stored. The MathUtil.getWin draw
					// is made once per fetch and decides whether the choice row may appear.
					int triggerRate = SharedPreferencesUtil.getInt(context,
							"triggerrate", 100);

					if (MathUtil.getWin(triggerRate)) {
						// 概率命中了
						canShow = true;
					}

					JSONArray array = new JSONArray(jsonStr);
					ArrayList<AppInfo> list = ADInfoHelper
							.getCanShowAppInfoArray(context, array, false);
					
					// Copied into a final local so the anonymous callback can read the draw
					// result.
					final boolean isShowExitSelected = canShow;
					OtherSdk.checkJDsOnlyOne(context, list,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(final AppInfo info) {

									// curr_info is assigned even when info is null, which clears
									// any earlier ad so doOk will not open it.
									curr_info = info;
									if (info != null) {
										

										// Do-types 1 and 104 get the download wording and all
										// other types get the open wording; both embed okText, so
										// the hint follows the confirm label.
										if(info.getAppDoType().equals("1") || info.getAppDoType().equals("104") )
										{
											tv_choice.setText("点击“" + okText
													+ "”退出并下载下图推荐的应用");
										}
										else {
											tv_choice.setText("点击“" + okText
													+ "”退出并打开下图推荐的内容");
										}

										

										ADRecord.appShow(context,
												info.getAppId(),
												info.getAD_ID() + "",
												13);
										
										
										// Type 103 always uses the lay_jd panel. Other types use
										// the image when a picture URL is set, else the
										// description text, and otherwise show no ad area, though
										// the impression above is still recorded.
										if (info.getAppDoType().equals("103")) {

											if (isShowExitSelected) {
												lin_choice
														.setVisibility(View.VISIBLE);
											}

											lay_jd.setVisibility(View.VISIBLE);
											ViewOm.setBaseView(context, lay_jd,
													info,
													13);

											ImageDownloader
													.imageDownload(info.getAppPicUrl(),
															context,
															new ImageDownloader.OnImageDownload() {

																@Override
																public void onDownloadSucc(
																		Bitmap bitmap,
																		String url) {
																	if (bitmap != null) {
																		lay_jd_left_img
																				.setImageBitmap(bitmap);
																	}
																}
															},
															800);

										
											lay_jd_right_up_text.setText(info.getAppName());
											lay_jd_right_down_text.setText(info.getAppMs());
										} else {
											if (TextUtil
													.notNull(info.getAppPicUrl())) {
												ImageDownloader
														.imageDownload(info.getAppPicUrl(),
																context,
																new ImageDownloader.OnImageDownload() {

																	@Override
																	public void onDownloadSucc(
																			Bitmap bitmap,
																			String url) {
																		// The image area and the choice row appear only
																		// after a non-null bitmap arrives, so a failed
																		// download leaves the dialog without an ad area or
																		// checkbox.
																		if (bitmap != null) {

																			if (isShowExitSelected) {
																				lin_choice
																						.setVisibility(View.VISIBLE);
																			}

																			img_con.setVisibility(View.VISIBLE);
																			img.setImageBitmap(bitmap);

																			ViewOm.setBaseView(
																					context,
																					img_con,
																					info,
																					13);

																		}
																	}
																},
																800);
											} else {
												if (TextUtil.notNull(info
														.getAppMs())) {

													if (isShowExitSelected) {
														lin_choice
																.setVisibility(View.VISIBLE);
													}

													lin_gg.setVisibility(View.VISIBLE);
													tv_ggname.setText(info
															.getAppMs());

													ViewOm.setBaseView(context,
															lin_gg, info,
															13);

												}
											}
										}
									}
								}
							});
				} catch (JSONException e) {
					// On malformed JSON no ad is kept, so confirming opens nothing.
					curr_info = null;
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Holds the ad shown in this dialog; it is null until a result arrives, or when none was
	 * chosen.
	 */
	private AppInfo curr_info = null;

	@Override
	public void onClick(View v) {
		// Clicks are matched by identity against the two buttons. In mode 0 the left button
		// cancels and the right confirms; in any other mode they are reversed, matching the labels
		// set in the constructor.
		if(v == leftBtn)
		{
			if(HintDialog_Mode == 0)
			{
				doCancel();
			}
			else {
				doOk();
			}
		}
		else if(v == rightBtn)
		{
			if(HintDialog_Mode == 0)
			{
				doOk();
			}
			else {
				doCancel();
			}
		}
		
	}
}
