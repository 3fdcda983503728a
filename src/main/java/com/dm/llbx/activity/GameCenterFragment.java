/*
 * Shows a game list screen with a top banner image, a horizontal strip of items and a vertical
 * list that can load more pages. init requests the first page on a pool thread, and handler parses
 * the JSON reply to fill info_top, infos_heng and infos_list. Each load-more click requests
 * pageNum through handler_more, which appends to infos_list. MainListAdapter reads infos_list
 * directly, so every change to that list is followed by notifyDataSetChanged on the main thread. A
 * receiver redraws the list when a download finishes or a package is installed, and it is
 * registered in init and unregistered in onDestroyView.
 */
package com.dm.llbx.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.codelib.download.DownLServiceUtil;
import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.TextUtil;
import com.dm.host.EntranceActivity;
import com.dm.host.MyListView;
import com.dm.host.MyScollView;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetGameCenterInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterFragment extends Fragment implements View.OnClickListener {

	private ImageView img_back;
	private TextView tv_title;
	public final String moreInfoStr = "点击查看 更多精彩内容";
	public final String noMoreInfoStr = "没有更多信息";

	private MyScollView scrollView;

	private ImageView img_top;
	private LinearLayout lin_hs;
	private MyListView mListView;
	private MainListAdapter mAdapter;

	private View load_more_layout;
	private TextView load_more_tv;
	private View load_more_loading;

	private TextView tv_pis;
	private LayoutInflater layoutInflater;

	private AppInfo info_top = null;
	private ArrayList<AppInfo> infos_heng = new ArrayList<>();
	private ArrayList<AppInfo> infos_list = new ArrayList<>();
	private int pageNum;
	private RefreshDownLoadListBroadcast refreshDownLoadListBroadcast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every layout, view id, string and drawable in this class is looked up by name through
		// App.getIdByName rather than through generated R constants.
		View v = inflater.inflate(App.getIdByName(getActivity(), "layout", "dm_appcenter_main"), container, false);
		init(v);
		return v;
	}

	private void init(View v) {
		img_back = (ImageView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_img_back"));
		tv_title = (TextView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_tv_title"));

		scrollView = (MyScollView) v.findViewById(App.getIdByName(getActivity(), "id",
				"dm_appcenter_main_scrollview"));
		img_top = (ImageView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_main_topbg"));
		lin_hs = (LinearLayout) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_hs_lin"));
		mListView = (MyListView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_listview"));
		tv_pis = (TextView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_maind_tv_ts"));

		img_back.setOnClickListener(this);

		tv_title.setText(getString(App.getIdByName(getActivity(), "string", "dm_gamecenter_title")));

		load_more_layout = v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_layout"));
		// The load-more row stays hidden until handler has handled a successful first reply.
		load_more_layout.setVisibility(View.GONE);
		load_more_tv = (TextView) v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_tv"));
		load_more_tv.setText(moreInfoStr);
		load_more_tv.setVisibility(View.VISIBLE);
		load_more_loading = v.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_loading"));
		load_more_loading.setVisibility(View.INVISIBLE);

		mListView.setDividerHeight(0);
		mAdapter = new MainListAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		refreshDownLoadListBroadcast = new RefreshDownLoadListBroadcast();
		// 下载完成广播接收者
		IntentFilter filter = new IntentFilter();
		// 添加action
		filter.addAction(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(getActivity()));

		IntentFilter packageFilter = new IntentFilter();
		// 添加action
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// 必须添加该项
		packageFilter.addDataScheme("package");
		// 开启监听接收者
		getActivity().registerReceiver(refreshDownLoadListBroadcast, filter);
		// One receiver is registered twice, once per filter. ACTION_PACKAGE_ADDED intents carry a
		// "package:" data URI, so packageFilter only matches them because of its data scheme.
		getActivity().registerReceiver(refreshDownLoadListBroadcast, packageFilter);

		// pageNum restarts at 1 each time the view is created, so a recreated view requests the
		// list from its first page again.
		pageNum = 1;

		// 获取网络数据
		// Post-increment: this first request asks for page 1 and leaves pageNum at 2. A load-more
		// click asks for pageNum, which moves on only once a page's reply is read, so a page that
		// failed is asked for again.
		ThreadPoolUtil.doThread(new GetGameCenterInfoThread(handler, App.getUserBaseDeviceInfo(getActivity()),
				getActivity(), pageNum++));

		load_more_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is hidden and the spinner shown until handler_more answers, which
				// keeps a second click from starting another request while this one is pending.
				ThreadPoolUtil.doThread(new GetGameCenterInfoThread(handler_more, App.getUserBaseDeviceInfo(getActivity()),
						getActivity(), pageNum));

				load_more_tv.setVisibility(View.INVISIBLE);
				load_more_loading.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// unregisterReceiver removes the receiver for both filters it was registered with in init.
		// This pairs with onCreateView, so a view that is created again registers it again.
		getActivity().unregisterReceiver(refreshDownLoadListBroadcast);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 设置顶部背景图
	 */
	private void setTopImageView() {
		// info_top goes through OtherSdk.checkJD first, and the banner picture and the ViewOm
		// setup use only the AppInfo the callback returns. A null result leaves img_top unchanged.
		OtherSdk.checkJD(getActivity(), info_top, new OtherSdk.TaskListener() {
			@Override
			public void ok(AppInfo appInfo) {
				if (appInfo != null) {
					ImageDownloader.imageDownload(appInfo.getAppPicUrl(), getActivity(),
							new ImageDownloader.OnImageDownload() {

								@Override
								public void onDownloadSucc(Bitmap bitmap, String path) {
									if (bitmap != null) {
										img_top.setImageBitmap(bitmap);
									}
								}
							}, 200);

					ViewOm.setBaseView(getActivity(), img_top, appInfo, 5);
				}

			}
		});
	}

	private void inithslin() {
		// Old strip entries are cleared first, so a repeated first-page reply replaces the strip
		// instead of adding to it.
		lin_hs.removeAllViews();
		layoutInflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < infos_heng.size(); i++) {
			final View view = layoutInflater.inflate(App.getIdByName(getActivity(), "layout",
					"dm_appcenter_hs_list"), null);
			// The parent of the inner layout is what gets added to lin_hs at index i, so strip
			// order follows infos_heng.
			final LinearLayout lin = (LinearLayout) view.findViewById(App.getIdByName(getActivity(),
					"id", "dm_appcenter_hs_list_lin")).getParent();
			AppInfo appInfo = infos_heng.get(i);
			// 设置数据
			// ---------------- 做渠道---------------------
			OtherSdk.checkJD(getActivity(), appInfo, new OtherSdk.TaskListener() {
				@Override
				public void ok(AppInfo appInfo) {
					if (appInfo != null) {
						ViewOm.setBaseView(getActivity(), lin, appInfo, 5);

						final ImageView img = (ImageView) view.findViewById(App.getIdByName(getActivity(), "id",
								"dm_appcenter_hs_list_img_icon"));
						TextView tv_name = (TextView) view.findViewById(App.getIdByName(getActivity(), "id",
								"dm_appcenter_hs_list_txt_name"));

						tv_name.setText(appInfo.getAppName());
						ImageDownloader.imageDownload(appInfo.getAppIconUrl(), getActivity(),
								new ImageDownloader.OnImageDownload() {

									@Override
									public void onDownloadSucc(Bitmap bitmap, String path) {
										if (bitmap != null) {
											img.setImageBitmap(bitmap);
										}
									}
								}, 200);

					} else {
						// The entry stays in the strip but is hidden when the checked result is
						// null.
						view.setVisibility(View.GONE);
					}
				}
			});
			// The entry is added without waiting for the checkJD callback, and the callback fills
			// it or hides it.
			lin_hs.addView(lin, i);
		}
	}

	/**
	 * Holds the child views of one list row, so a recycled row skips the findViewById lookups.
	 * getView stores it in the row's tag.
	 */
	static class ViewHolder {
		RelativeLayout content;
		TextView name;
		TextView ms;
		TextView size;
		ImageView icon;
		TextView download;
	}

	class MainListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public MainListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return infos_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are read straight from infos_list by position, so getCount and getView stay in
			// step only if that list changes on the main thread before notifyDataSetChanged.
			final AppInfo appInfo = infos_list.get(position);
			if (convertView == null) {
				convertView = layoutInflater.inflate(App.getIdByName(getActivity(), "layout", "dm_applist"), null);
				// 设置缓存
				viewHolder = new ViewHolder();
				viewHolder.content = (RelativeLayout) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_content"));
				viewHolder.name = (TextView) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_txt_name"));
				viewHolder.ms = (TextView) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_txt_ms"));
				viewHolder.size = (TextView) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_txt_size"));
				viewHolder.icon = (ImageView) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_img_icon"));
				viewHolder.download = (TextView) convertView.findViewById(App.getIdByName(getActivity(), "id",
						"dm_applist_txt_download"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 设置数据
			viewHolder.name.setText(appInfo.getAppName());
			viewHolder.ms.setText(appInfo.getAppMs());
			setOneView(appInfo, viewHolder.size);
			// The tag joins the icon URL and the position, so an icon "a.png" at position 3 gets
			// the tag "a.png3". Equal URLs at different rows get different tags, and loadImg uses
			// the tag to find the row that is still waiting for that image.
			viewHolder.icon.setTag(appInfo.getAppIconUrl() + position);
			if (TextUtil.notNull(appInfo.getAppIconUrl()))
				loadImg(appInfo.getAppIconUrl(), appInfo.getAppIconUrl() + position, viewHolder.icon);
			else
				viewHolder.icon.setImageResource(App.getIdByName(getActivity(), "drawable", "dm_img_empty"));
			ViewOm.setTextView(getActivity(), viewHolder.download, appInfo, 5);
			ViewOm.setBaseView(getActivity(), viewHolder.content, appInfo, 5);

			return convertView;
		}
	}

	/**
	 * Picks one of four forms. For downloads "500" and size "12" the text is "500", two
	 * ideographic spaces, then "12MB". With only the size it is "12MB", with only the downloads it
	 * is "500", and with neither the view is hidden.
	 */
	private void setOneView(AppInfo appInfo, TextView view) {
		if (TextUtil.notNull(appInfo.getDownloadNums()) && TextUtil.notNull(appInfo.getAppSize())) {
			view.setText(appInfo.getDownloadNums() + "　　" + appInfo.getAppSize() + "MB");
			view.setVisibility(View.VISIBLE);
		} else if (TextUtil.notNull(appInfo.getDownloadNums())) {
			view.setText(appInfo.getDownloadNums());
			view.setVisibility(View.VISIBLE);
		} else if (TextUtil.notNull(appInfo.getAppSize())) {
			view.setText(appInfo.getAppSize() + "MB");
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Because ListView recycles rows, the row that asked for the image may show another item by
	 * the time the download ends. The tag check makes sure the bitmap lands only on a view still
	 * tagged for it.
	 */
	private void loadImg(String url, final String tag, final ImageView img) {
		ImageDownloader.imageDownload(url, getActivity(), new ImageDownloader.OnImageDownload() {

			@Override
			public void onDownloadSucc(Bitmap bitmap, String path) {
				if (bitmap != null) {
					// If no view in the list carries the tag, the bitmap goes to the ImageView
					// passed in, unless that view has since been bound to another row.
					ImageView imageView = (ImageView) mListView.findViewWithTag(tag);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					} else if (tag.equals(img.getTag())) {
						img.setImageBitmap(bitmap);
					}
				}
			}
		}, 200);
	}

	/**
	 * Created with the Looper of the thread that builds the fragment. A message with what 1
	 * carries the reply JSON string in obj, and what -1 reports a network failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment is detached are dropped, since getActivity
			// and the views would no longer be usable.
			if (GameCenterFragment.this != null && GameCenterFragment.this.isAdded()) {

				switch (msg.what) {
					case 1:
						String jsonStr = (String) msg.obj;
						// An empty or "{}" reply shows the notice text. Parsing still goes on:
						// "{}" has none of the three keys, so nothing is filled, but the load-more
						// row is still shown below.
						if (!TextUtil.notNull(jsonStr) || jsonStr.equals("{}")) {
							tv_pis.setVisibility(View.VISIBLE);
						}
						try {
							JSONObject obj = new JSONObject(jsonStr);
							if (obj.has("banner")) {
								JSONArray array = obj.getJSONArray("banner");
								// The false argument is passed unchanged to ADInfoHelper for all
								// three sections, in both handlers.
								info_top = ADInfoHelper.getCanShowAppInfo(getActivity(), array, false);
								if (info_top != null)
									setTopImageView();
							}
							if (obj.has("scroll")) {
								infos_heng = new ArrayList<>();
								JSONArray array = obj.getJSONArray("scroll");
								infos_heng = ADInfoHelper.getCanShowAppInfoArray(getActivity(), array, false);
								if (infos_heng != null && infos_heng.size() > 0)
									inithslin();
							}
							if (obj.has("bottom")) {
								infos_list = new ArrayList<>();
								JSONArray array = obj.getJSONArray("bottom");
								infos_list = ADInfoHelper.getCanShowAppInfoArray(getActivity(), array, false);

								// ---------------- 查询渠道 ---------------------
								OtherSdk.checkJDs(getActivity(), infos_list, new OtherSdk.TasksListener() {

									@Override
									public void ok(ArrayList<AppInfo> appInfos) {
										// The adapter reads infos_list directly, so it is replaced
										// by the checked result (empty for none) before
										// notifyDataSetChanged.
										infos_list = appInfos != null ? appInfos : new ArrayList<AppInfo>();
										if (infos_list != null && infos_list.size() > 0) {
											mAdapter.notifyDataSetChanged();

											// The visibility record holds two groups: the strip
											// items plus the banner, and then the checked bottom
											// list. It is sent only when the bottom list is not
											// empty.
											ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
											// A copy, so info_top is not appended to infos_heng
											// itself. It is null when the reply had no usable
											// banner, and ADRecord skips it.
											ArrayList<AppInfo> shown = new ArrayList<AppInfo>(infos_heng);
											shown.add(info_top);
											record.add(shown);
											record.add(infos_list);

											ADRecord.appShow(getActivity(), record, 5);
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// These two steps run after any case-1 reply, including one whose JSON
						// failed to parse, so the load-more row appears even when nothing was
						// filled.
						scrollView.smoothScrollTo(0, 20);
						load_more_layout.setVisibility(View.VISIBLE);
						break;
					case -1:
						Toast.makeText(getActivity(), "网络异常!", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Handles replies to load-more requests and shares the what codes of handler.
	 */
	private Handler handler_more = new Handler() {
		public void handleMessage(Message msg) {
			if (GameCenterFragment.this != null && GameCenterFragment.this.isAdded()) {
				// The button and spinner are restored before the switch, so success, failure and
				// unknown codes all make the button clickable again.
				load_more_tv.setVisibility(View.VISIBLE);
				load_more_loading.setVisibility(View.INVISIBLE);

				switch (msg.what) {
					case 1:
						String result = (String) msg.obj;
						try {
							JSONObject jsonObject = new JSONObject(result);
							// Example: the first request took page 1 and left pageNum at 2. A
							// click asks for page 2, and a reply that parses moves pageNum to 3. A
							// reply that fails to parse throws before this line, so the next click
							// asks for page 2 again.
							pageNum++;
							if (jsonObject.has("bottom")) {
								JSONArray array = jsonObject.getJSONArray("bottom");
								ArrayList<AppInfo> appInfos = ADInfoHelper.getCanShowAppInfoArray(getActivity(), array,
										false);
								OtherSdk.checkJDs(getActivity(), appInfos, new OtherSdk.TasksListener() {

									@Override
									public void ok(ArrayList<AppInfo> appInfos) {
										if (appInfos != null && appInfos.size() > 0) {
											// New items are appended, so rows already shown keep
											// their positions. Only this page's items go into the
											// visibility record.
											for (AppInfo appInfo : appInfos) {
												infos_list.add(appInfo);
											}
											mAdapter.notifyDataSetChanged();
											ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
											record.add(appInfos);
											ADRecord.appShow(getActivity(), record, 5);
											load_more_tv.setText(moreInfoStr);
										} else {
											load_more_tv.setText(noMoreInfoStr);
											// Removing the listener ends paging for this view. The
											// row stays visible and shows the no-more text.
											load_more_tv.setOnClickListener(null);
										}
									}
								});
							} else {
								load_more_tv.setText(noMoreInfoStr);
								// A page reply without a "bottom" key is also treated as the end
								// of the list.
								load_more_tv.setOnClickListener(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;

					case -1:
						Toast.makeText(getActivity(), "网络异常!", Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	};

	/**
	 * Both actions only redraw the list. Rows are rebuilt through ViewOm.setTextView, which
	 * receives the current Context each time getView runs.
	 */
	class RefreshDownLoadListBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(context))) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only img_back uses this listener. The back step happens only when the host is an
		// EntranceActivity; under any other host the click does nothing.
		if (getActivity() instanceof EntranceActivity) {
			((EntranceActivity) getActivity()).backFragment();
		}
	}

	// 分类标题布局
	static class ViewHolder_FenLei {
		TextView name;
	}
}
