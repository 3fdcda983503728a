/*
 * Shows a screen with a top banner, an optional first column and a list of items fetched page by
 * page on a background thread. onCreateView reads the arguments, then init looks up views by
 * resource name, fills in texts and starts the fetch for page one, whose reply reaches handler.
 * handler clears lin_applist, fills it and shows the load-more row. Each load-more tap fetches
 * pageNum; its reply reaches handler_more, which appends rows and moves pageNum on. showListView
 * builds one row per item and reports the batch. pageNum and currAddIndex carry over between the
 * two handlers.
 */
package com.dm.llbx.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.EntranceActivity;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.SDKStringCacheUtil;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.info.SDKString;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.thread.GetEndViewInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class EndViewFragment extends Fragment implements View.OnClickListener {
	/**
	 * Only TYPE_NOTITLE and TYPE_Service are tested below. Any other value, including TYPE_BASIC
	 * or 0 when the argument is missing, takes the else branch in init.
	 */
	public final static int TYPE_BASIC = 1;
	public final static int TYPE_NOTITLE = 2;
	public final static int TYPE_Service = 3;

	/**
	 * Bundle.getInt returns 0 for a missing key, so a fragment created without "type" behaves like
	 * the basic layout.
	 */
	private int type;
	private int iconid;
	private String title;
	private String con;
	/**
	 * This is read only when type is neither TYPE_NOTITLE nor TYPE_Service. There it hides the
	 * first column even if the host enabled it.
	 */
	private boolean hideSpeed = false;

	/**
	 * Fragments need a public no-argument constructor so the system can re-create them. Settings
	 * therefore come only from the arguments Bundle.
	 */
	public EndViewFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are resolved by name at run time through App.getIdByName rather than
		// through generated R constants.
		View rootView = inflater.inflate(
				App.getIdByName(getActivity(), "layout", "dm_endview"), container,
				false);
		// With no arguments, the fields keep their defaults: type 0, iconid 0, title and con null,
		// hideSpeed false.
		Bundle bundle = getArguments();
		if (bundle != null) {
			type = bundle.getInt("type");
			iconid = bundle.getInt("iconid");
			title = bundle.getString("title");
			con = bundle.getString("con");
			hideSpeed = bundle.getBoolean("hideSpeed");
		}
		// init reads the arguments just stored, so it must run after they are copied.
		init(rootView);
		return rootView;
	}

	// xml控件
	private TextView load_more_tv;
	private View load_more_loading;
	private ImageView img_back;
	private TextView tv_title;
	private TextView tv_con;
	private ImageView img_icon;
	/**
	 * Position in lin_applist where the next row is inserted. Every added row bumps it, so rows
	 * keep arrival order across pages. For example, five rows from page one leave it at 5, and
	 * page two inserts at 5, 6 and onward.
	 */
	int currAddIndex;
	/**
	 * Next page number to request. handler_more raises it only after a reply parses as JSON.
	 */
	private int pageNum;

	/**
	 * Shown on the load-more text at start. noMoreInfoStr replaces it once a page yields no
	 * showable items.
	 */
	public final String moreInfoStr = "点击查看 更多精彩内容";
	public final String noMoreInfoStr = "没有更多信息";

	private LinearLayout lin_top;
	private LinearLayout lin_applist;
	private LinearLayout lin_ColumnOne;
	private TextView tv_ColumnOne_title;
	private TextView tv_ColumnOne_con;
	private TextView tv_ColumnOne_go;
	private ImageView img_ColumnOne_icon;
	private View load_more_layout;

	/**
	 * Steps run in order: find views, set the cached column texts, let host values override them,
	 * apply the arguments, hide sections by type, then start the first fetch. Later steps
	 * deliberately overwrite earlier ones.
	 */
	private void init(View rootView) {
		img_back = (ImageView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_img_back"));
		lin_top = (LinearLayout) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_lin_top"));
		tv_title = (TextView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_tv_title"));
		tv_con = (TextView) rootView.findViewById(App.getIdByName(getActivity(),
				"id", "dm_endview_tv_con"));
		img_icon = (ImageView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_img_icon"));
		lin_ColumnOne = (LinearLayout) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_lin_appone"));
		img_ColumnOne_icon = (ImageView) rootView.findViewById(App
				.getIdByName(getActivity(), "id", "dm_endview_img_appone_icon"));
		tv_ColumnOne_title = (TextView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_tv_appone_title"));
		tv_ColumnOne_con = (TextView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_tv_appone_con"));
		tv_ColumnOne_go = (TextView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_tv_appone_go"));
		lin_applist = (LinearLayout) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_list"));

		load_more_layout = rootView.findViewById(App.getIdByName(getActivity(),
				"id", "dm_endview_load_more_layout"));
		// Stays hidden until handler handles a what==1 reply, so load more is not offered before
		// page one is processed.
		load_more_layout.setVisibility(View.GONE);

		load_more_tv = (TextView) rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_load_more_tv"));
		load_more_tv.setText(moreInfoStr);
		load_more_tv.setVisibility(View.VISIBLE);
		load_more_loading = rootView.findViewById(App.getIdByName(
				getActivity(), "id", "dm_endview_load_more_loading"));
		// INVISIBLE, unlike GONE, keeps the space the view takes in layout while the text is
		// showing.
		load_more_loading.setVisibility(View.INVISIBLE);

		// 设置点击事件
		img_back.setOnClickListener(this);
		tv_ColumnOne_go.setOnClickListener(this);
		// Default column texts come from SDKStringCacheUtil. They are replaced just below when the
		// host supplies its own first column.
		tv_ColumnOne_title.setText(SDKStringCacheUtil.getString(
				"END_VIEW_COLUMN_ONE_TITLE", SDKString.END_VIEW_COLUMN_ONE_TITLE,
				this.getActivity()));
		tv_ColumnOne_con.setText(SDKStringCacheUtil.getString(
				"END_VIEW_COLUMN_ONE_CON", SDKString.END_VIEW_COLUMN_ONE_CON,
				getActivity()));

		// 使用宿主自定义的第一栏
		if (DMSDK.STATE_Full_ColumnOne) {
			lin_ColumnOne.setVisibility(View.VISIBLE);
			// A zero resource id means no icon was supplied, so the layout's own image stays.
			if (DMSDK.Full_ColumnOne_ICONID != 0) {
				img_ColumnOne_icon.setImageResource(DMSDK.Full_ColumnOne_ICONID);
			}
			tv_ColumnOne_title.setText(DMSDK.Full_ColumnOne_Title);
			tv_ColumnOne_con.setText(DMSDK.Full_ColumnOne_Con);
			tv_ColumnOne_go.setText(DMSDK.Full_ColumnOne_Go);
		}

		// The same zero check applies to the icon from the arguments. title and con are likewise
		// applied only when non-empty.
		if (iconid != 0) {
			img_icon.setImageResource(iconid);
		}
		if (TextUtil.notNull(title)) {
			tv_title.setText(title);
		}
		if (TextUtil.notNull(con)) {
			tv_con.setText(con);
		}
		// Runs after the host and argument settings, so for these two types the first column and
		// top area are hidden regardless. The title is also reset to dm_findcenter_title even if a
		// title argument was given.
		if (type == TYPE_NOTITLE || type == TYPE_Service) {
			lin_ColumnOne.setVisibility(View.GONE);
			lin_top.setVisibility(View.GONE);
			tv_title.setText(getActivity().getString(
					App.getIdByName(getActivity(), "string",
							"dm_findcenter_title")));
		} else {
			// Because this comes after the host block, hideSpeed wins over STATE_Full_ColumnOne.
			if (hideSpeed) {
				lin_ColumnOne.setVisibility(View.GONE);
			}
		}
		// 获取数据
		currAddIndex = 0;
		pageNum = 1;
		// pageNum++ sends page 1 here and leaves 2 for the first "load more". pageNum moves on
		// only once a page's reply is read, so a click after a failed page asks for it again.
		ThreadPoolUtil.doThread(new GetEndViewInfoThread(handler, App.getUserBaseDeviceInfo(getActivity()),
				getActivity(), pageNum++));
		// The label is hidden and the spinner shown until handler_more restores both. handler_more
		// does this for every reply, whatever its code.
		load_more_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThreadPoolUtil.doThread(new GetEndViewInfoThread(handler_more,
						App.getUserBaseDeviceInfo(getActivity()), getActivity(), pageNum));
				load_more_tv.setVisibility(View.INVISIBLE);
				load_more_loading.setVisibility(View.VISIBLE);
			}
		});
	}

	// 主界面的handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// isAdded guards against replies that arrive after the fragment is detached, when
			// getActivity() would return null.
			if (EndViewFragment.this != null && EndViewFragment.this.isAdded()) {
				switch (msg.what) {
				// Only what==1 carries the JSON string in obj. Any other code leaves the list
				// untouched and the load-more row hidden.
				case 1:
					// 读取app列表
					String str = (String) msg.obj;
					if (TextUtil.notNull(str)) {
						try {
							JSONArray array = new JSONArray(str);
							// ADInfoHelper filters the raw array down to the items that may be
							// shown. The result can be empty even when the array is not.
							ArrayList<AppInfo> list = ADInfoHelper
									.getCanShowAppInfoArray(getActivity(),
											array, false);
							// The list is cleared only after the JSON parses, so a malformed reply
							// leaves existing rows in place.
							lin_applist.removeAllViews();
							if (list != null && list.size() > 0) {
								showListView(list);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Reached for an empty string or a parse error too, which keeps load more
					// usable after a bad first reply.
					load_more_layout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	};

	// 加载更多的handler
	private Handler handler_more = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (EndViewFragment.this != null && EndViewFragment.this.isAdded()) {
				// Reset before checking the code, so a failed or unknown reply re-enables the
				// label for another tap.
				load_more_tv.setVisibility(View.VISIBLE);
				load_more_loading.setVisibility(View.INVISIBLE);
				switch (msg.what) {
				case 1:
					// 读取app列表
					String str = (String) msg.obj;
					if (TextUtil.notNull(str)) {
						try {
							JSONArray array = new JSONArray(str);
							// Advanced after parsing but before filtering. For example, 2 becomes
							// 3 even if every item of page 2 is filtered out.
							pageNum++;
							ArrayList<AppInfo> list = ADInfoHelper
									.getCanShowAppInfoArray(getActivity(),
											array, false);
							if (list != null && list.size() > 0) {
								showListView(list);
							} else {
								// An empty filtered page ends paging: the label text changes and
								// its listener is removed, so further taps do nothing.
								load_more_tv.setText(noMoreInfoStr);
								load_more_tv.setOnClickListener(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Each item is dispatched on its show type, "0" to "3". Null items and other show types
	 * produce no row, but the whole list is still reported at the end.
	 */
	protected void showListView(ArrayList<AppInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			AppInfo appInfo = list.get(i);
			if (appInfo != null) {
				String showType = appInfo.getShowType();
				// App row: name, short description, icon, picture and download text.
				if (showType.equals("0")) {
					// APPVIEW单列表
					final View view = LayoutInflater.from(getActivity()).inflate(
							App.getIdByName(getActivity(), "layout",
									"dm_endview_appview"), null);
					final TextView name = (TextView) view
							.findViewById(App
									.getIdByName(getActivity(), "id",
											"dm_endview_appview_tv_name"));
					final TextView ms = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_appview_tv_ms"));
					final TextView download = (TextView) view
							.findViewById(App
									.getIdByName(getActivity(), "id",
											"dm_endview_appview_tv_download"));
					final ImageView icon = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_appview_img_icon"));
					final ImageView pic = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_appview_img_pic"));
					// The row is filled inside the callback, using the AppInfo passed to ok, which
					// shadows the loop's appInfo. The row itself is inserted right away on the
					// next statement, whenever ok runs.
					OtherSdk.checkJD(getActivity(), appInfo,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(AppInfo appInfo) {
									if (appInfo != null) {
										name.setText(appInfo.getAppName());
										ms.setText(appInfo.getAppMs());
										ImageDownloader.imageDownload(
												appInfo.getAppIconUrl(),
												getActivity(),
												new ImageDownloader.OnImageDownload() {

													@Override
													public void onDownloadSucc(
															Bitmap bitmap,
															String Url) {
														if (bitmap != null) {
															icon.setImageBitmap(bitmap);
														}
													}
												}, 200);
										ImageDownloader.imageDownload(
												appInfo.getAppPicUrl(),
												getActivity(),
												new ImageDownloader.OnImageDownload() {

													@Override
													public void onDownloadSucc(
															Bitmap bitmap,
															String Url) {
														if (bitmap != null) {
															pic.setImageBitmap(bitmap);
														}
													}
												}, 400);
										ViewOm.setTextView(getActivity(), download,
												appInfo, 3);
										ViewOm.setBaseView(getActivity(), view,
												appInfo, 3);
									}
								}
							});
					// The row is added to the list before its contents arrive, so it can appear
					// empty until the callback fills it.
					lin_applist.addView(view, currAddIndex++);
				} else if (showType.equals("1")) {
					// READVIEW列表
					final View view = LayoutInflater.from(getActivity()).inflate(
							App.getIdByName(getActivity(), "layout",
									"dm_endview_readview"), null);
					// Reading row: long description, and category and download count joined by
					// "·". For example, "Tools" and "100" become "Tools·100".
					final TextView name = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_readview_tv_name"));
					final TextView ms = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_readview_tv_ms"));
					final TextView category = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_readview_tv_category"));
					final TextView download = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_readview_tv_download"));
					final ImageView icon = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_readview_img_icon"));
					OtherSdk.checkJD(getActivity(), appInfo,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(AppInfo appInfo) {
									if (appInfo != null) {
										name.setText(appInfo.getAppName());
										ms.setText(appInfo.getLongMs());
										category.setText(appInfo.getAppCategory()
												+ "·"
												+ appInfo.getDownloadNums());
										ImageDownloader.imageDownload(
												appInfo.getAppIconUrl(),
												getActivity(),
												new ImageDownloader.OnImageDownload() {

													@Override
													public void onDownloadSucc(
															Bitmap bitmap,
															String Url) {
														if (bitmap != null) {
															icon.setImageBitmap(bitmap);
														}
													}
												}, 200);
										ViewOm.setTextView(getActivity(), download,
												appInfo, 3);
										ViewOm.setBaseView(getActivity(), view,
												appInfo, 3);
									}
								}
							});
					lin_applist.addView(view, currAddIndex++);
				} else if (showType.equals("2")) {
					// VideoView列表
					final View view = LayoutInflater.from(getActivity()).inflate(
							App.getIdByName(getActivity(), "layout",
									"dm_endview_videoview"), null);
					// Video row: the name field shows getAppMs rather than the app name, and it
					// has no download text.
					final TextView name = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_videoview_tv_name"));
					final TextView category = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_videoview_tv_category"));
					final ImageView pic = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_videoview_img_pic"));
					final ImageView play = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_videoview_img_play"));
					OtherSdk.checkJD(getActivity(), appInfo,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(AppInfo appInfo) {
									if (appInfo != null) {
										name.setText(appInfo.getAppMs());
										category.setText(appInfo.getAppCategory()
												+ "·"
												+ appInfo.getDownloadNums());
										ImageDownloader.imageDownload(
												appInfo.getAppPicUrl(),
												getActivity(),
												new ImageDownloader.OnImageDownload() {

													@Override
													public void onDownloadSucc(
															Bitmap bitmap,
															String Url) {
														if (bitmap != null) {
															pic.setImageBitmap(bitmap);
														}

													}
												}, 400);
										ViewOm.setBaseView(getActivity(), view,
												appInfo, 3);
									}
								}
							});
					lin_applist.addView(view, currAddIndex++);
				} else if (showType.equals("3")) {
					// NewsView列表
					final View view = LayoutInflater.from(getActivity()).inflate(
							App.getIdByName(getActivity(), "layout",
									"dm_endview_newsview"), null);
					// News row: the photos string is split on '#'. Pieces 0, 1 and 2 go to images
					// one, two and three.
					final TextView name = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_newsview_tv_name"));
					final TextView nums = (TextView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_newsview_tv_nums"));
					final ImageView one = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_newsview_img_one"));
					final ImageView two = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_newsview_img_two"));
					final ImageView three = (ImageView) view
							.findViewById(App.getIdByName(getActivity(), "id",
									"dm_endview_newsview_img_three"));
					OtherSdk.checkJD(getActivity(), appInfo,
							new OtherSdk.TaskListener() {

								@Override
								public void ok(AppInfo appInfo) {
									if (appInfo != null) {
										name.setText(appInfo.getAppName());
										nums.setText(appInfo.getDownloadNums());
										if (TextUtil.notNull(appInfo.getPhotos())) {
											// Empty pieces are skipped but keep their position.
											// "a##c" fills images one and three and leaves two
											// unchanged. A fourth piece is downloaded but its
											// bitmap is not shown.
											String[] photoUrls = appInfo.getPhotos()
													.split("#");
											for (int i = 0; i < photoUrls.length; i++) {
												final String url = photoUrls[i];
												if (TextUtil.notNull(url)) {
													// A final copy of i is captured, because the
													// callback runs later and needs this piece's
													// position.
													final int index = i;
													ImageDownloader.imageDownload(
															url, getActivity(),
															new ImageDownloader.OnImageDownload() {

																@Override
																public void onDownloadSucc(
																		Bitmap bitmap,
																		String Url) {
																	if (bitmap != null) {
																		if (index == 0) {
																			one.setImageBitmap(bitmap);
																		} else if (index == 1) {
																			two.setImageBitmap(bitmap);
																		} else if (index == 2) {
																			three.setImageBitmap(bitmap);
																		}
																	}
																}
															}, 300);
												}
											}
										}
										ViewOm.setBaseView(getActivity(), view,
												appInfo, 3);
									}
								}
							});
					lin_applist.addView(view, currAddIndex++);
				}
			}
		}

		// 上报数据
		ArrayList<ArrayList<AppInfo>> addlist = new ArrayList<ArrayList<AppInfo>>();
		addlist.add(list);
		ADRecord.appShow(getActivity(), addlist, 3);
	}

	@Override
	public void onClick(View v) {
		// The go button runs the host's listener when the host column is active, otherwise
		// ViewOm.doJiaSu. The host must set Full_ColumnOne_OnClickListener whenever
		// STATE_Full_ColumnOne is true, or this call throws.
		if (v == tv_ColumnOne_go) {
			if (DMSDK.STATE_Full_ColumnOne) {
				DMSDK.Full_ColumnOne_OnClickListener
						.onclick(v, getActivity());
			} else {
				ViewOm.doJiaSu(getActivity(), 3);
			}
		} else if (v == img_back) {
			// Back works only when the hosting activity is an EntranceActivity. In any other host
			// the tap is ignored.
			if (getActivity() instanceof EntranceActivity) {
				((EntranceActivity) getActivity()).backFragment();
			}
		}
	}
}
