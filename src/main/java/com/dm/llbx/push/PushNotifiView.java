/*
 * Fetches the all-info reply on the pool and, back on the looper of the thread that built this
 * object, takes the ad that ADInfoHelper.getCanShowAppInfo picks from the reply's
 * pushNotificationBar array. It then records the show at position 12 and posts a status-bar
 * notification for that ad. A tap sends the ad's JSON to ResidentService under push_ad.
 * COMMAND_PUSH is the extra key the daily alarms use to ask ResidentService for a push.
 */
package com.dm.llbx.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dm.host.ResidentService;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.thread.GeAllInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A status-bar notification with the first push ad that can show; its tap opens the ad through
 * ResidentService.
 */
public class PushNotifiView {
	public static final String COMMAND_PUSH = "command_push";
	public static final String PUSH_AD = "push_ad";
	public static final int POSITION = 12;

	private Context context;

	public PushNotifiView(Context context) {
		this.context = context;
	}

	public void show() {
		ThreadPoolUtil.doThread(new GeAllInfoThread(handler_info, App.getUserBaseDeviceInfo(context), context));
	}

	/**
	 * Built with the no-argument Handler, so replies arrive on the creating thread's looper. A
	 * what of -1 (no reply) is dropped, and so is a reply without the array.
	 */
	private Handler handler_info = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				return;
			}
			try {
				JSONArray array = new JSONObject((String) msg.obj).optJSONArray("pushNotificationBar");
				AppInfo info = array == null ? null : ADInfoHelper.getCanShowAppInfo(context, array, false);
				if (info != null) {
					ADRecord.appShow(context, info.getAppId(), info.getAD_ID() + "", POSITION);
					notify(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void notify(AppInfo info) {
			Intent intent = new Intent(context, ResidentService.class);
			intent.putExtra(PUSH_AD, info.toJSONString());
			// The ad id is both the PendingIntent request code and the notification id. A second
			// push of the same ad replaces its notification and updates its extra, while different
			// ads stack.
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(App.getIdByName(context, "drawable", "dm_icon_shoritcut_find"))
					.setContentTitle(info.getAppName()).setContentText(info.getAppMs()).setAutoCancel(true)
					.setContentIntent(PendingIntent.getService(context, info.getAD_ID(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(info.getAD_ID(), notification);
		}
	};
}

