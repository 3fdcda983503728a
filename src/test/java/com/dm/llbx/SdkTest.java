/*
 * Exercises DMSDK's init paths, overlay views, desk shortcuts, unlock pushes and the
 * resident-service handover in Robolectric against the local ad server. Intents that start
 * ResidentService pile up in the shadow application until runStartedServices hands them to the one
 * controller kept in service. overlays() then reads that service's window views of overlay type.
 * tearDown turns auto show back on so a test that turns it off does not carry over.
 */
package com.dm.llbx;

import static com.dm.llbx.TestHelper.app;
import static com.dm.llbx.TestHelper.runStartedServices;
import static com.dm.llbx.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dm.codelib.utils.FileUtil;
import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.host.BootReceiver;
import com.dm.host.EntranceActivity;
import com.dm.host.ResidentService;
import com.dm.llbx.common.App;
import com.dm.llbx.common.SDKStringCacheUtil;
import com.dm.llbx.info.ConFigFile;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.view.BomBannerView;
import com.dm.llbx.view.ShortBannerView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	private Activity host;
	/**
	 * Reused across calls, so every started intent reaches the same service instance and its views
	 * stay in one window manager.
	 */
	private ServiceController<ResidentService> service;

	@Before
	public void setUp() throws Exception {
		TestHelper.startServer();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		DMSDK.setAutoShow(host, true);
	}

	private List<View> overlays() {
		// Delivers pending start intents first, so views added by the last DMSDK call are counted.
		service = runStartedServices(service);
		ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
				== WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
	}

	private PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted, else the first notification.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void initMaxStoresSettingsShowsTheViewsSetsThePushAlarmsAndPopsTheBanners() throws Exception {
		// Set before initMax so the side-slip view is among the three overlays expected below.
		// startXFCView adds it only when this is 1.
		SharedPreferencesUtil.putInt(host, "desktopsideslip", 1);
		DMSDK.setAppInfo(host, 1001, "test");
		DMSDK.initMax(host);
		assertEquals("1001", App.getUserBaseDeviceInfo(host).get("appID"));
		assertTrue(new File(ConFigFile.getSD_Log(host)).isDirectory());
		// Waits until the fetched settings give triggerrate 100 before checking the other values
		// stored from them.
		assertTrue(waitFor(() -> SharedPreferencesUtil.getInt(host, "triggerrate", 0) == 100));
		assertEquals(3, SDKStringCacheUtil.getInt("UnLockPushPingLv", host));
		assertEquals(3, overlays().size());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
		// The push alarms come from the fetched settings, so their count of 2 is awaited.
		assertTrue(waitFor(() -> alarms.getScheduledAlarms().size() == 2));
		assertTrue(waitFor(() -> popup() instanceof ShortBannerView && popup().isShowing()));
		assertTrue(waitFor(() -> popup() instanceof BomBannerView && popup().isShowing()));

		// the push alarm shows the push ad; its tap opens its link
		alarms.getNextScheduledAlarm().operation.send();
		// Firing the alarm's PendingIntent starts the service, which posts the push notification
		// once that start is delivered.
		runStartedServices(service);
		assertTrue(waitFor(() -> notification() != null));
		notification().contentIntent.send();
		// The notification's tap also goes through the service, and only then is the link activity
		// started.
		runStartedServices(service);
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().endsWith("/page/1"));
	}

	@Test
	public void bannerWaitTimesThatAreNoWholeNumbersAreSkipped() throws Exception {
		// One push entry with an alert time and two banners whose wait times, 2.5 and ' 4' with
		// its leading space, are not plain whole numbers. Exactly one alarm is expected.
		TestHelper.serveOnly("{'pushNotificationBar':[{'appId':'l1','adId':101,'doType':'2','alerttime':'08:30'}],"
				+ "'smallBar':[{'appId':'a2','adId':102,'doType':'2','waittime':'2.5'}],"
				+ "'footBanner':[{'appId':'a3','adId':103,'doType':'2','waittime':' 4'}]}");
		try {
			DMSDK.init(host);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
			assertTrue(waitFor(() -> alarms.getScheduledAlarms().size() == 1));
		} finally {
			// serveOnly replaced the server. Stopping it and starting the usual one restores the
			// following tests' answers.
			TestHelper.stopServer();
			TestHelper.startServer();
		}
	}

	@Test
	public void autoShowOffKeepsTheBannersDown() {
		DMSDK.setAutoShow(host, false);
		DMSDK.init(host);
		// No popup appears at all within 6 s.
		assertFalse(waitFor(() -> popup() != null, 6000));
	}

	@Test
	public void residentServiceAddsMovesAndRemovesItsViews() {
		DMSDK.startFLView(host);
		assertEquals(1, overlays().size());
		DMSDK.setFlViewPosition(host, false, 30);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
		assertEquals(Gravity.RIGHT | Gravity.TOP, params.gravity);
		// y is the given percent of the screen height, with integer division: 30 on a 2000 px
		// screen gives 600.
		assertEquals(host.getResources().getDisplayMetrics().heightPixels * 30 / 100, params.y);
		DMSDK.closeFLView(host);
		assertEquals(0, overlays().size());

		DMSDK.startXFCView(host);
		// Without desktopsideslip set to 1, startXFCView adds no view.
		assertEquals(0, overlays().size());
		SharedPreferencesUtil.putInt(host, "desktopsideslip", 1);
		DMSDK.startXFCView(host);
		assertEquals(1, overlays().size());
		DMSDK.closeXFCView(host);
		DMSDK.startMNTView(host);
		assertTrue(overlays().get(0).toString(), overlays().size() == 1);
		DMSDK.closeMNTView(host);
		assertEquals(0, overlays().size());

		// a tap on a view opens the find center
		DMSDK.showFlView(host);
		// A tap on the shown view starts EntranceActivity.
		overlays().get(0).performClick();
		assertEquals(EntranceActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		DMSDK.setFlViewMode(host, DMSDK.FL_MODE_ALL);
		assertEquals(DMSDK.FL_MODE_ALL, DMSDK.getFLViewMode(host));
		DMSDK.pushBaidu(host, true);
		assertTrue(DMSDK.isPushBaidu(host));
	}

	private void initTimes(int times) {
		for (int i = 0; i < times; i++) {
			// Each call counts toward the desk-shortcut threshold, which the preference
			// deskShortCutInit tracks.
			DMSDK.init(app());
		}
	}

	private List<Intent> shortcuts() {
		// Shortcuts are made through INSTALL_SHORTCUT broadcasts, which the shadow application
		// records.
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).collect(Collectors.toList());
	}

	@Test
	public void deskShortcutsAreMadeOnceAfterEnoughInitsAndOpenTheirScreens() {
		// Two inits make no shortcut. After eight in all there are three, and the record file
		// names this package as their owner.
		initTimes(2);
		assertEquals(0, shortcuts().size());
		initTimes(6);
		assertEquals(3, shortcuts().size());
		assertEquals(app().getPackageName(),
				FileUtil.readSDCardFile(ConFigFile.getFile_DeskShortCutRecord(app())));

		// The second shortcut opens the game center's list of 4. The third finishes its activity
		// and starts a VIEW intent instead.
		Intent game = shortcuts().get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		EntranceActivity gameCenter = Robolectric.buildActivity(EntranceActivity.class, game).setup().get();
		assertTrue(waitFor(() -> ScreensTest.listCount(gameCenter, "dm_appcenter_listview") == 4));
		Intent search = shortcuts().get(2).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		EntranceActivity searching = Robolectric.buildActivity(EntranceActivity.class, search).setup().get();
		assertTrue(searching.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void noDeskShortcutsWhenClosedOrHeldByAnotherInstalledApp() {
		// Once closed, shortcuts stay off across six inits.
		DMSDK.closeDeskShortCut(app());
		initTimes(6);
		assertEquals(0, shortcuts().size());

		// Resets the init count so only the record decides. Another installed package named in it
		// keeps this app from making shortcuts.
		SharedPreferencesUtil.putInt(app(), "deskShortCutInit", 0);
		TestHelper.install("com.other.app");
		FileUtil.writeSDCardFile(ConFigFile.getFile_DeskShortCutRecord(app()), "com.other.app".getBytes(), false);
		initTimes(6);
		assertEquals(0, shortcuts().size());
	}

	@Test
	public void unlockPushesEveryUnLockPushPingLvUnlocks() {
		// With 3, the first unlock pushes, the next two do not, and the fourth pushes again.
		SDKStringCacheUtil.putString("UnLockPushPingLv", "3", app());
		Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);
		app().sendBroadcast(unlock);
		assertTrue(waitFor(() -> notification() != null));
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		app().sendBroadcast(unlock);
		app().sendBroadcast(unlock);
		assertFalse(waitFor(() -> notification() != null, 2000));
		app().sendBroadcast(unlock);
		assertTrue(waitFor(() -> notification() != null));
	}

	@Test
	public void aRemovedOwnerHandsTheResidentServiceOver() {
		// With the record naming another installed package, boot starts no resident service from
		// this app.
		TestHelper.install("com.other.app");
		FileUtil.writeSDCardFile(ConFigFile.getFile_ResidentServiceRecord(app()), "com.other.app".getBytes(), false);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(host.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());

		// With fl_on set, the service started by the handover shows one overlay, checked at the
		// end.
		SharedPreferencesUtil.putBoolean(app(), "fl_on", true);
		// Robolectric registers the manifest's receiver without its package data scheme, so the
		// package event is handed to the receiver as Android does
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
		// Removing the recorded owner moves the record to this package.
		assertEquals(app().getPackageName(),
				FileUtil.readSDCardFile(ConFigFile.getFile_ResidentServiceRecord(app())));
		assertEquals(1, overlays().size());
	}
}
