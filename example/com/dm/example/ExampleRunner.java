package com.dm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dm.host.ResidentService;
import com.dm.llbx.TestHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the example host app under Robolectric against the ad-server stand-in and prints what the
 * SDK put up. The app is started five times, as a user opens it, since the desk shortcuts come on the
 * third to fifth start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	@Test
	public void run() throws Exception {
		TestHelper.startServer();
		for (int i = 0; i < 5; i++) {
			Robolectric.buildActivity(HostActivity.class).setup();
		}
		System.out.println("example: host app started five times; watching it for 10 seconds");

		List<PopupWindow> popups = new ArrayList<>();
		TestHelper.waitFor(() -> {
			PopupWindow popup = shadowOf(TestHelper.app()).getLatestPopupWindow();
			if (popup != null && popup.isShowing() && !popups.contains(popup)) {
				popups.add(popup);
				System.out.println("example: popup shown: " + popup.getClass().getSimpleName());
			}
			return false;
		}, 10000);

		ServiceController<ResidentService> service = TestHelper.runStartedServices(null);
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
		for (View view : windowManager.getViews()) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
			if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				System.out.println("example: ResidentService added an overlay view: " + view.getClass().getSimpleName() + ", gravity 0x"
						+ Integer.toHexString(params.gravity) + ", y " + params.y);
			}
		}

		ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHelper.app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			System.out.println("example: daily push alarm at "
					+ new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs())));
		}
		for (Intent intent : shadowOf(TestHelper.app()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				System.out.println("example: desk shortcut made: " + intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			}
		}
	}
}
