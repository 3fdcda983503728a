package com.dm.llbx.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.host.ResidentService;

import java.util.Calendar;

/**
 * The daily push alarms; each makes ResidentService show the push.
 */
public class PushAlarmCom {
	/** Cancels the alarms of the last init: slots 0 to the stored PushAlarm_Nums less one. */
	public static void initAlarm(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int nums = SharedPreferencesUtil.getInt(context, "PushAlarm_Nums", 0);
		for (int i = 0; i < nums; i++) {
			manager.cancel(getPendingIntent(context, i));
		}
	}

	/** A daily alarm at time ("HH:mm"), next at its coming occurrence. */
	public static void addAlarm(Context context, String time, int slot) {
		String[] hourMinute = time.trim().split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				getPendingIntent(context, slot));
	}

	private static PendingIntent getPendingIntent(Context context, int slot) {
		Intent intent = new Intent(context, ResidentService.class);
		intent.putExtra(PushNotifiView.COMMAND_PUSH, 1);
		return PendingIntent.getService(context, slot, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
