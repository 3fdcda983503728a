package com.dm.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.llbx.common.App;
import com.dm.llbx.common.OmAction;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.push.PushNotifiView;
import com.dm.llbx.sdk.DMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the floating (FL), side (XFC) and monitor (MNT) views over other apps, and shows the push.
 * The commands come from DMSDK, the push alarms and the push notification; started without one
 * (after a boot), it brings back the views that were on.
 */
public class ResidentService extends Service {
	private WindowManager windowManager;
	private View flView;
	private View xfcView;
	private TextView mntView;

	private View.OnClickListener openFindCenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OmAction.showFindCenter(ResidentService.this);
		}
	};

	// 刷新流量
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mntView != null) {
				long bytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
				mntView.setText(String.format("%.1fM", bytes / 1048576f));
				sendEmptyMessageDelayed(1, 3000);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getExtras() == null) {
			if (SharedPreferencesUtil.getBoolean(this, "fl_on", false)) {
				addFLView();
			}
			if (SharedPreferencesUtil.getBoolean(this, "willStartMNT", false)) {
				addMNTView();
			}
			return START_STICKY;
		}
		switch (intent.getIntExtra("command_fl", 0)) {
		case 360079652:
			SharedPreferencesUtil.putBoolean(this, "fl_on", true);
			addFLView();
			break;
		case 360079649:
			addFLView();
			break;
		case 360079650:
			SharedPreferencesUtil.putBoolean(this, "fl_on", false);
			flView = removeView(flView);
			break;
		case 360079664:
			SharedPreferencesUtil.putBoolean(this, "fl_atLeft", intent.getBooleanExtra("atLeft", true));
			SharedPreferencesUtil.putInt(this, "fl_percent", intent.getIntExtra("percent", 50));
			if (flView != null) {
				windowManager.updateViewLayout(flView, getFLParams());
			}
			break;
		}
		switch (intent.getIntExtra("command_xfc", 0)) {
		case 360079905:
			if (xfcView == null) {
				xfcView = new View(this);
				xfcView.setBackgroundColor(Color.parseColor("#0091ea"));
				float density = getResources().getDisplayMetrics().density;
				addView(xfcView, getParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL, (int) (8 * density),
						(int) (120 * density), 0));
			}
			break;
		case 360079908:
			xfcView = removeView(xfcView);
			break;
		}
		switch (intent.getIntExtra("command_mnv", 0)) {
		case 1:
			SharedPreferencesUtil.putBoolean(this, "willStartMNT", intent.getBooleanExtra("willStartMNT", true));
			addMNTView();
			break;
		case 2:
			SharedPreferencesUtil.putBoolean(this, "willStartMNT", false);
			mntView = (TextView) removeView(mntView);
			break;
		}
		if (intent.hasExtra(PushNotifiView.COMMAND_PUSH)) {
			DMSDK.showPushView(this);
		}
		if (intent.hasExtra(PushNotifiView.PUSH_AD)) {
			try {
				AppInfo info = new AppInfo(new JSONObject(intent.getStringExtra(PushNotifiView.PUSH_AD)));
				ViewOm.processClick(this, info, PushNotifiView.POSITION, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return START_STICKY;
	}

	private void addFLView() {
		if (flView == null) {
			ImageView view = new ImageView(this);
			view.setImageResource(App.getIdByName(this, "drawable", "dm_icon_shoritcut_find"));
			flView = addView(view, getFLParams());
		}
	}

	private void addMNTView() {
		if (mntView == null) {
			mntView = new TextView(this);
			mntView.setTextColor(Color.WHITE);
			mntView.setBackgroundColor(Color.parseColor("#99000000"));
			addView(mntView, getParams(Gravity.RIGHT | Gravity.TOP, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, 0));
			handler.sendEmptyMessage(1);
		}
	}

	/** At the left or right edge, at the stored percent of the screen's height. */
	private WindowManager.LayoutParams getFLParams() {
		int percent = SharedPreferencesUtil.getInt(this, "fl_percent", 50);
		boolean atLeft = SharedPreferencesUtil.getBoolean(this, "fl_atLeft", true);
		return getParams((atLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				getResources().getDisplayMetrics().heightPixels * percent / 100);
	}

	private WindowManager.LayoutParams getParams(int gravity, int width, int height, int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		params.y = y;
		return params;
	}

	private View addView(View view, WindowManager.LayoutParams params) {
		view.setOnClickListener(openFindCenter);
		windowManager.addView(view, params);
		return view;
	}

	private View removeView(View view) {
		if (view != null) {
			windowManager.removeView(view);
		}
		return null;
	}
}
