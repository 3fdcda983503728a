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
import com.dm.llbx.thread.GetAppCenterInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCenterFragment extends Fragment implements View.OnClickListener {
	public final String moreInfoStr = "点击查看 更多精彩内容", noMoreInfoStr = "没有更多信息";
	private ImageView img_back, img_top;
	private TextView tv_title, tv_pis;
	private MyListView mListView;
	private AppInfo info_top = null;
	private ArrayList<AppInfo> infos_heng = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> infos_list = new ArrayList<AppInfo>();
	private MyScollView scrollView;
	private LinearLayout lin_hs;
	private View load_more_layout, load_more_loading;
	private TextView load_more_tv;
	private int pageNum;

	private LayoutInflater layoutInflater;
	private MainListAdapter mAdapter;
	private RefreshDownLoadListBroadcast refreshDownLoadListBroadcast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View currentView = inflater.inflate(App.getIdByName(getActivity(),
				"layout", "dm_appcenter_main"), null);
		init(currentView);
		return currentView;
	}

	private void init(View view) {
		img_back = (ImageView) view.findViewById(App.getIdByName(getActivity(),
				"id", "dm_appcenter_img_back"));
		tv_title = (TextView) view.findViewById(App.getIdByName(getActivity(),
				"id", "dm_appcenter_tv_title"));
		img_top = (ImageView) view.findViewById(App.getIdByName(getActivity(),
				"id", "dm_appcenter_main_topbg"));
		scrollView = (MyScollView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_main_scrollview"));
		mListView = (MyListView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_listview"));
		lin_hs = (LinearLayout) view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_hs_lin"));
		tv_pis = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_maind_tv_ts"));
		load_more_layout = view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_layout"));
		load_more_layout.setVisibility(View.GONE);
		load_more_tv = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_tv"));
		load_more_tv.setText(moreInfoStr);
		load_more_tv.setVisibility(View.VISIBLE);
		load_more_loading = view.findViewById(App.getIdByName(getActivity(), "id", "dm_appcenter_load_more_loading"));
		load_more_loading.setVisibility(View.INVISIBLE);
		
		tv_title.setText(getString(App.getIdByName(getActivity(), "string",
				"dm_appcenter_title")));

		img_back.setOnClickListener(this);

		mListView.setDividerHeight(0);
		mAdapter = new MainListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		
		refreshDownLoadListBroadcast = new RefreshDownLoadListBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(getActivity()));
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED broadcasts carry a "package:" data URI, and a filter with no data scheme
		// does not match them. That is why this action gets its own filter, apart from the
		// download one.
		packageFilter.addDataScheme("package");

		getActivity().registerReceiver(refreshDownLoadListBroadcast, filter);
		getActivity().registerReceiver(refreshDownLoadListBroadcast, packageFilter);
		
		pageNum=1;
		// Post-increment: the first request asks for page 1 and leaves pageNum at 2. A "load more"
		// click asks for pageNum, which moves on only once a page's reply is read.
		ThreadPoolUtil.doThread(new GetAppCenterInfoThread(handler, App.getUserBaseDeviceInfo(getActivity()),
				getActivity(), pageNum++));
		
		load_more_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThreadPoolUtil.doThread(new GetAppCenterInfoThread(handler_more, App.getUserBaseDeviceInfo(getActivity()),
						getActivity(), pageNum));
				load_more_tv.setVisibility(View.INVISIBLE);
				load_more_loading.setVisibility(View.VISIBLE);
			}
		});
 
	}

	@Override
	public void onDestroyView() {
		// The same receiver object was registered under both filters, so this one call removes
		// both registrations.
		getActivity().unregisterReceiver(refreshDownLoadListBroadcast);
		super.onDestroyView();
	}
	 
	/**
	 * Rebinds the visible rows after a download finishes or a package is installed, so the per-row
	 * views built by ViewOm are set again.
	 */
	class RefreshDownLoadListBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownLServiceUtil.getBROADCAST_DOWNLOAD_OK(context))) {
				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				if(mAdapter!=null)
					mAdapter.notifyDataSetChanged();
			}
		}
	}

	static class ViewHolder {
		ImageView icon;
		RelativeLayout content;
		TextView name, ms, size, download;
	}

	class MainListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public MainListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The adapter reads the infos_list field directly. When a handler reassigns the field,
			// the next notifyDataSetChanged shows the new list.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			AppInfo app = infos_list.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(App.getIdByName(getActivity(),
						"layout", "dm_applist"), null);
				viewHolder = new ViewHolder();
				viewHolder.content=(RelativeLayout)convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_content"));
				viewHolder.name = (TextView) convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_txt_name"));
				viewHolder.ms = (TextView) convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_txt_ms"));
				viewHolder.size = (TextView) convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_txt_size"));
				viewHolder.icon = (ImageView) convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_img_icon"));
				viewHolder.download=(TextView)convertView.findViewById(App.getIdByName(getActivity(), 
						"id", "dm_applist_txt_download"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.name.setText(app.getAppName());
			viewHolder.ms.setText(app.getAppMs());

			setOneView(app, viewHolder.size);

			// The tag is the icon URL plus the row position, e.g. "a.png" at row 3 gives "a.png3".
			// loadImg looks the view up by this tag once the download ends, so a recycled row that
			// now holds another position no longer matches.
			viewHolder.icon.setTag(app.getAppIconUrl() + position);
			if (TextUtil.notNull(app.getAppIconUrl()))
				loadImg(app.getAppIconUrl(), app.getAppIconUrl() + position,
						viewHolder.icon);
			else
				viewHolder.icon.setImageResource(App.getIdByName(getActivity(), "drawable", "dm_img_empty"));

			ViewOm.setTextView(getActivity(), viewHolder.download, app, 4);
			ViewOm.setBaseView(getActivity(), viewHolder.content, app, 4);
			return convertView;
		}
	}

	private void setTopImageView() {
		OtherSdk.checkJD(getActivity(), info_top, new OtherSdk.TaskListener() {

			@Override
			public void ok(AppInfo app) {
				if(app==null)
					return;
				
				ImageDownloader.imageDownload(app.getAppPicUrl(), getActivity(),
						new ImageDownloader.OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String allPath) {
								if (bitmap != null) {
									img_top.setImageBitmap(bitmap);
								}
							}
						}, 200);
				
				ViewOm.setBaseView(getActivity(), img_top, app, 4);
			}
		});
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies arrive from a worker thread and may land after the fragment has left its
			// activity. getActivity() and the views must not be used then.
			if(AppCenterFragment.this==null||(AppCenterFragment.this!=null&&!AppCenterFragment.this.isAdded()))
					return;
			
			switch (msg.what) {
			case 1:
				String jsonStr = (String) msg.obj;
				// "{}" or an empty reply only shows the tip. Parsing still runs: "{}" yields no
				// sections, and an empty string throws and is caught below. In both cases the
				// load-more bar is still shown after that.
				if (!TextUtil.notNull(jsonStr) || jsonStr.equals("{}"))
					tv_pis.setVisibility(View.VISIBLE);
				try {
					JSONObject obj = new JSONObject(jsonStr);
					if (obj.has("banner")) {
						JSONArray topArray = obj.getJSONArray("banner");
						info_top = ADInfoHelper.getCanShowAppInfo(
								getActivity(), topArray, false);
						// The banner image is only requested when a displayable banner item was
						// found.
						if (info_top != null)
							setTopImageView();
					}
					if (obj.has("scroll")) {
						infos_heng=new ArrayList<AppInfo>();
						JSONArray hengArray = obj.getJSONArray("scroll");
						infos_heng = ADInfoHelper.getCanShowAppInfoArray(
								getActivity(), hengArray, false);
						if (infos_heng != null && infos_heng.size() > 0) {
							initHsLin();
						}
					}
					if (obj.has("bottom")) {
						// The "bottom" section of the first page replaces the list. handler_more
						// appends to it instead.
						infos_list=new ArrayList<AppInfo>();
						JSONArray listArray = obj.getJSONArray("bottom");
						infos_list = ADInfoHelper.getCanShowAppInfoArray(
								getActivity(), listArray, false);
						OtherSdk.checkJDs(getActivity(), infos_list, new OtherSdk.TasksListener() {
							
							@Override
							public void ok(ArrayList<AppInfo> apps) {
								// The checked list from OtherSdk becomes the data source, an empty
								// one for a null result. An empty result leaves the adapter without
								// a refresh.
								infos_list = apps != null ? apps : new ArrayList<AppInfo>();
								if (infos_list != null
										&& infos_list.size() > 0) {
									mAdapter.notifyDataSetChanged();
									
									ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
									// a copy: info_top is not added to infos_heng itself
									ArrayList<AppInfo> shown = new ArrayList<AppInfo>(infos_heng);
									shown.add(info_top);
									record.add(shown);
									record.add(infos_list);
									ADRecord.appShow(getActivity(), record, 4);
								}
							}
						});
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				scrollView.smoothScrollTo(0, 20);
				load_more_layout.setVisibility(View.VISIBLE);
				break;
			case -1:
				Toast.makeText(getActivity(), "网络异常!", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	private Handler handler_more = new Handler() {
		public void handleMessage(Message msg) {
			if(AppCenterFragment.this==null||(AppCenterFragment.this!=null&&!AppCenterFragment.this.isAdded()))
					return;
			
			// The button leaves its loading state before the switch, so it comes back on success,
			// on parse failure and on a network error alike.
			load_more_tv.setVisibility(View.VISIBLE);
			load_more_loading.setVisibility(View.INVISIBLE);
			
			switch (msg.what) {
			case 1:
				String jsonStr = (String) msg.obj;
				try {
					JSONObject obj = new JSONObject(jsonStr);
					pageNum++;
					if (obj.has("bottom")) {
						JSONArray listArray = obj.getJSONArray("bottom");
						ArrayList<AppInfo> infoArray = ADInfoHelper.getCanShowAppInfoArray(
								getActivity(), listArray, false);
						OtherSdk.checkJDs(getActivity(), infoArray, new OtherSdk.TasksListener() {
							
							@Override
							public void ok(ArrayList<AppInfo> apps) {
								// Rows are appended only when the checked page is non-empty. An
								// empty page, or a reply with no "bottom" key, ends paging by
								// removing the click listener.
								if(apps!=null&&apps.size()>0){
									for(AppInfo info:apps)
										infos_list.add(info);
									
									mAdapter.notifyDataSetChanged();
									
									ArrayList<ArrayList<AppInfo>> record = new ArrayList<ArrayList<AppInfo>>();
									record.add(apps);
									ADRecord.appShow(getActivity(), record, 4);
									load_more_tv.setText(moreInfoStr);
								}else {
									load_more_tv.setText(noMoreInfoStr);
									load_more_tv.setOnClickListener(null);
								}
							}
						});
					}else {
						load_more_tv.setText(noMoreInfoStr);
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
	};

	@Override
	public void onClick(View v) {
		// Going back only works when the host is EntranceActivity. Under any other host the tap
		// does nothing.
		if (v == img_back) {
			if (getActivity() instanceof EntranceActivity) {
				((EntranceActivity) getActivity()).backFragment();
			}
		}
	}

	private void initHsLin() {
		// Cleared first so that a repeated "scroll" section does not add its items twice.
		lin_hs.removeAllViews();
		layoutInflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < infos_heng.size(); i++) {
			final View view = layoutInflater.inflate(App.getIdByName(getActivity(),
					"layout", "dm_appcenter_hs_list"), null);
			final LinearLayout lin= (LinearLayout)((view.findViewById(App.getIdByName(getActivity(), 
                    "id", "dm_appcenter_hs_list_lin"))).getParent());
			AppInfo hengInfo = infos_heng.get(i);
			
			// The check may answer after the loop has finished. Each callback therefore uses its
			// own captured view, and an item rejected with null is hidden rather than removed.
			OtherSdk.checkJD(getActivity(), hengInfo, new OtherSdk.TaskListener() {
				
				@Override
				public void ok(AppInfo hengInfo) {
                    if(hengInfo!=null){
                    	ViewOm.setBaseView(getActivity(), lin, hengInfo, 4);
                        final ImageView img = (ImageView) view.findViewById(App.getIdByName(getActivity(), 
                            "id", "dm_appcenter_hs_list_img_icon"));
                        TextView name = (TextView) view.findViewById(App.getIdByName(getActivity(), 
                            "id", "dm_appcenter_hs_list_txt_name"));
                        name.setText(hengInfo.getAppName());
                        ImageDownloader.imageDownload(hengInfo.getAppIconUrl(), getActivity(), new ImageDownloader.OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap, String allPath) {
								if(bitmap!=null){
									img.setImageBitmap(bitmap);
								}
							}
						}, 200);
                    }else {
    					view.setVisibility(View.GONE);
					}
				}
			});
			
			// The item is added at index i right away, in list order, before its callback fills
			// it.
			lin_hs.addView(lin, i);
		}
	}

	/**
	 * On success the bitmap goes to the view that currently carries the tag in the list. If no
	 * such view exists, it goes to the ImageView passed in, while that still carries the tag.
	 */
	private void loadImg(String url, final String tag, final ImageView img) {
		ImageDownloader.imageDownload(url, getActivity(),
				new ImageDownloader.OnImageDownload() {
					@Override
					public void onDownloadSucc(Bitmap bitmap, String allPath) {
						if (bitmap != null) {
							ImageView view = (ImageView) mListView
									.findViewWithTag(tag);
							if (view != null)
								view.setImageBitmap(bitmap);
							else if (tag.equals(img.getTag()))
								img.setImageBitmap(bitmap);
						}
					}
				}, 200);
	}

	private void setOneView(AppInfo info, TextView textview) {
		if (TextUtil.notNull(info.getDownloadNums()) && TextUtil.notNull(info.getAppSize())) {
			// 有下载数和size
			textview.setText(info.getDownloadNums() + "　　" + info.getAppSize() + "MB");
			textview.setVisibility(View.VISIBLE);
		} else {
			if (TextUtil.notNull(info.getDownloadNums())) {
				textview.setText(info.getDownloadNums());
				textview.setVisibility(View.VISIBLE);
			} else {
				if (TextUtil.notNull(info.getAppSize())) {
					textview.setText(info.getAppSize() + "MB");
					textview.setVisibility(View.VISIBLE);
				} else
					textview.setVisibility(View.GONE);
			}
		}
	}
}
