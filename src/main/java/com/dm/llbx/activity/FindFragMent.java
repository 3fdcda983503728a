package com.dm.llbx.activity;

import android.content.Context;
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

import com.dm.host.EntranceActivity;
import com.dm.host.listen.CanShowCallback;
import com.dm.host.listen.ColumnOnclickListener;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.App;
import com.dm.llbx.info.ColumnInfo;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.thread.GetAppCenterInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现中心: one row per column, the SDK's centers first, then the host's (DMSDK.ColumnInfos_Find).
 */
public class FindFragMent extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(App.getIdByName(getActivity(), "layout", "dm_findcenter"), container, false);
		view.findViewById(App.getIdByName(getActivity(), "id", "dm_findcenter_img_back")).setOnClickListener(this);
		TextView tv_title = (TextView) view.findViewById(App.getIdByName(getActivity(), "id", "dm_findcenter_tv_title"));
		tv_title.setText(getString(App.getIdByName(getActivity(), "string", "dm_findcenter_title")));

		Bundle endViewArgs = new Bundle();
		endViewArgs.putInt("type", EndViewFragment.TYPE_Service);
		ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		columns.add(getColumn("dm_appcenter_title", AppCenterFragment.class, null));
		columns.add(getColumn("dm_gamecenter_title", GameCenterFragment.class, null));
		columns.add(getColumn("dm_readcenter_title", ReadCenterFragment.class, null));
		columns.add(getColumn("dm_endview_title", EndViewFragment.class, endViewArgs));
		columns.addAll(DMSDK.ColumnInfos_Find);

		LinearLayout lin_list = (LinearLayout) view.findViewById(App.getIdByName(getActivity(), "id",
				"dm_findcenter_list"));
		for (final ColumnInfo column : columns) {
			View row = inflater.inflate(App.getIdByName(getActivity(), "layout", "dm_findcenter_item"), lin_list,
					false);
			if (column.getIconid() != 0) {
				((ImageView) row.findViewById(App.getIdByName(getActivity(), "id", "dm_findcenter_item_img_icon")))
						.setImageResource(column.getIconid());
			}
			((TextView) row.findViewById(App.getIdByName(getActivity(), "id", "dm_findcenter_item_tv_title")))
					.setText(column.getTitle());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					column.getColumnOnclickListener().onclick(v, getActivity());
				}
			});
			lin_list.addView(row);
		}
		return view;
	}

	/** A column of the SDK's own: it shows its screen on top, in this fragment's container, back to here. */
	private ColumnInfo getColumn(String titleName, final Class<? extends Fragment> screen, final Bundle args) {
		ColumnInfo column = new ColumnInfo();
		column.setTitle(getString(App.getIdByName(getActivity(), "string", titleName)));
		column.setColumnOnclickListener(new ColumnOnclickListener() {
			@Override
			public void onclick(View view, Context context) {
				getFragmentManager().beginTransaction()
						.replace(getId(), Fragment.instantiate(context, screen.getName(), args))
						.addToBackStack(null).commit();
			}
		});
		return column;
	}

	@Override
	public void onClick(View v) {
		if (getActivity() instanceof EntranceActivity) {
			((EntranceActivity) getActivity()).backFragment();
		}
	}

	/** True when the app center's first page holds an ad that can show. */
	public static void canShow(final Context context, final CanShowCallback canShowCallback) {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				boolean canShow = false;
				if (msg.what == 1) {
					try {
						JSONObject obj = new JSONObject((String) msg.obj);
						for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
							JSONArray array = obj.optJSONArray(keys.next());
							if (array != null && ADInfoHelper.getCanShowAppInfo(context, array, false) != null) {
								canShow = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				canShowCallback.onResult(canShow);
			}
		};
		ThreadPoolUtil.doThread(new GetAppCenterInfoThread(handler, App.getUserBaseDeviceInfo(context), context, 1));
	}
}
