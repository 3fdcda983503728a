/*
 * Drives the SDK's screens in Robolectric against the local ad server. Each DMSDK.show call starts
 * EntranceActivity, which entrance() builds from the last started intent. The tests look views up
 * by resource name, tap them, and poll with waitFor until the asynchronous fetches fill lists or
 * show toasts. Tests that stop the server restart it in a finally block, so later tests still get
 * answers.
 */
package com.dm.llbx;

import static com.dm.llbx.TestHelper.app;
import static com.dm.llbx.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.host.EntranceActivity;
import com.dm.host.listen.CanShowCallback;
import com.dm.host.listen.ColumnOnclickListener;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.sdk.DMSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A plain Activity passed to DMSDK as the calling context. It shows nothing itself.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		TestHelper.startServer();
		// ColumnInfos_Find is reached through the class, so columns added by an earlier test would
		// stay and change the find center's child count asserted below.
		DMSDK.ColumnInfos_Find.clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Resolves the id by its resource name at run time through App.getIdByName.
	 */
	static View find(Activity activity, String id) {
		return activity.findViewById(App.getIdByName(activity, "id", id));
	}

	static int listCount(Activity activity, String id) {
		ListView list = (ListView) find(activity, id);
		// Gives -1 while the list has no adapter yet, so a waitFor on a count keeps polling
		// instead of throwing on null.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** The EntranceActivity that the last startActivity asked for. */
	static EntranceActivity entrance() {
		// Each call takes one intent from the shadow application's queue. The assert fails if the
		// last start was of another class.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(EntranceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EntranceActivity.class, intent).setup().get();
	}

	@Test
	public void findCenterShowsTheHostColumnAndItsAppCenterPagesToTheEnd() {
		final View[] tapped = new View[1];
		DMSDK.addFindCenterColumn(host, 0, "我的栏目", new ColumnOnclickListener() {
			@Override
			public void onclick(View view, Context context) {
				tapped[0] = view;
			}
		});
		DMSDK.showFindCenter(host);
		EntranceActivity activity = entrance();
		LinearLayout list = (LinearLayout) find(activity, "dm_findcenter_list");
		// Four SDK columns come first and the host column is appended, so it is the fifth child,
		// at index 4.
		assertEquals(5, list.getChildCount());
		View hostRow = list.getChildAt(4);
		assertEquals("我的栏目", ((TextView) hostRow.findViewById(App.getIdByName(activity, "id",
				"dm_findcenter_item_tv_title"))).getText().toString());
		// The listener receives the tapped row view itself.
		hostRow.performClick();
		assertEquals(hostRow, tapped[0]);

		// Child 0 opens the app center. Idling the main looper lets the screen change run before
		// the list is looked up.
		list.getChildAt(0).performClick();
		shadowOf(activity.getMainLooper()).idle();
		final ListView rows = (ListView) find(activity, "dm_appcenter_listview");
		// The first page holds 4 rows. The first load-more tap adds 2 to reach 6, and the second
		// tap leaves the button showing the end text.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 4));
		final TextView more = (TextView) find(activity, "dm_appcenter_load_more_tv");
		more.performClick();
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 6));
		more.performClick();
		assertTrue(waitFor(() -> "没有更多信息".equals(more.getText().toString())));

		// The first backFragment returns from the app center to the find-center list. The second,
		// with no screen left, finishes the activity.
		activity.backFragment();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(find(activity, "dm_findcenter_list").isShown());
		activity.backFragment();
		assertTrue(activity.isFinishing());

		// embedded by the host: its columns open their screens there too, the back key comes back
		FragmentActivity embedder = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// getFindFragment puts the find center inside the host's own FragmentActivity. commitNow
		// makes its list findable at once.
		embedder.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, DMSDK.getFindFragment(embedder)).commitNow();
		((LinearLayout) find(embedder, "dm_findcenter_list")).getChildAt(0).performClick();
		shadowOf(embedder.getMainLooper()).idle();
		assertTrue(waitFor(() -> listCount(embedder, "dm_appcenter_listview") == 4));
		// The back key in the embedding activity pops the app center and shows the find-center
		// list again.
		embedder.onBackPressed();
		shadowOf(embedder.getMainLooper()).idle();
		assertTrue(find(embedder, "dm_findcenter_list").isShown());

		// Boxed so the callback can set it and null can mean not yet answered. waitFor needs TRUE.
		final Boolean[] canShow = new Boolean[1];
		DMSDK.canShowFindCenter(host, new CanShowCallback() {
			@Override
			public void onResult(boolean result) {
				canShow[0] = result;
			}
		});
		assertTrue(waitFor(() -> Boolean.TRUE.equals(canShow[0])));
	}

	/**
	 * Opens the find center and taps the column at index. Callers use 0 for the app center, 1 for
	 * the game center and 2 for the read center.
	 */
	private EntranceActivity findCenterColumn(int index) {
		DMSDK.showFindCenter(host);
		EntranceActivity activity = entrance();
		((LinearLayout) find(activity, "dm_findcenter_list")).getChildAt(index).performClick();
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void readCenterListsBooksAndPagesToTheEnd() {
		EntranceActivity activity = findCenterColumn(2);
		// The read center gives 4 rows and then 1 more. The next tap shows the end text.
		assertTrue(waitFor(() -> listCount(activity, "dm_readcenter_listview") == 4));
		TextView more = (TextView) find(activity, "dm_readcenter_load_more_tv");
		more.performClick();
		assertTrue(waitFor(() -> listCount(activity, "dm_readcenter_listview") == 5));
		more.performClick();
		assertTrue(waitFor(() -> "没有更多信息".equals(more.getText().toString())));
	}

	@Test
	public void endViewShowsItsFourRowKindsAndTheHostColumn() {
		final Context[] tapped = new Context[1];
		// Sets the end view's first column before it is shown. Its go button hands the listener
		// the activity as context, as asserted below.
		DMSDK.setFullViewColumnOne(host, 0, "我的加速", "内容", "去", new ColumnOnclickListener() {
			@Override
			public void onclick(View view, Context context) {
				tapped[0] = context;
			}
		});
		DMSDK.showFullView(host, 0, "标题", "说明", false);
		EntranceActivity activity = entrance();
		LinearLayout rows = (LinearLayout) find(activity, "dm_endview_list");
		// The rows come from a fetch, so their count is awaited. Each row is recognised by the
		// name view of its kind, in the order app, read, video, news.
		assertTrue(waitFor(() -> rows.getChildCount() == 4));
		String[] kinds = { "dm_endview_appview_tv_name", "dm_endview_readview_tv_name",
				"dm_endview_videoview_tv_name", "dm_endview_newsview_tv_name" };
		for (int i = 0; i < 4; i++) {
			assertTrue(kinds[i], rows.getChildAt(i).findViewById(App.getIdByName(activity, "id", kinds[i])) != null);
		}
		assertEquals("标题", ((TextView) find(activity, "dm_endview_tv_title")).getText().toString());
		assertEquals("我的加速", ((TextView) find(activity, "dm_endview_tv_appone_title")).getText().toString());
		find(activity, "dm_endview_tv_appone_go").performClick();
		assertEquals(activity, tapped[0]);
		// Load more adds a fifth row.
		find(activity, "dm_endview_load_more_tv").performClick();
		assertTrue(waitFor(() -> rows.getChildCount() == 5));
	}

	@Test
	public void noTitleEndViewHidesTheTopAndTheSpeedUpEndsBackgroundApps() {
		// Cleared before showing, so the first-column block comes up hidden along with the top.
		DMSDK.STATE_Full_ColumnOne = false;
		DMSDK.showNoTitleFullView(host);
		EntranceActivity activity = entrance();
		assertEquals(View.GONE, find(activity, "dm_endview_lin_top").getVisibility());
		assertEquals(View.GONE, find(activity, "dm_endview_lin_appone").getVisibility());

		DMSDK.showFullView(host, 0, "", "", false);
		activity = entrance();
		// This cached process of another package is the only one the shadow reports. The speed-up
		// tap therefore ends exactly one, and the toast gives that count.
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other.app", 2,
				new String[] { "com.other.app" });
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				java.util.Arrays.asList(other));
		find(activity, "dm_endview_tv_appone_go").performClick();
		assertEquals("已结束1个后台程序", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds an ad from JSON. org.json's tokener accepts the single-quoted strings used here.
	 */
	private AppInfo ad(String json) throws Exception {
		return new AppInfo(new JSONObject(json));
	}

	@Test
	public void openingAnAdLaunchesDownloadsOrFollowsItsLink() throws Exception {
		// doType 2 follows the url, which the started activity carries as its data.
		ViewOm.processClick(host, ad("{'doType':'2','url':'http://127.0.0.1:8765/page/9'}"), 3, false);
		assertEquals("http://127.0.0.1:8765/page/9", shadowOf(app()).getNextStartedActivity().getDataString());

		TestHelper.install("com.demo.map");
		// Registers a launcher activity for the installed package so its launch intent resolves.
		// doType 1 then starts that package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.demo.map");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.demo.map";
		launcher.activityInfo.name = "com.demo.map.Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(main, launcher);
		ViewOm.processClick(host, ad("{'doType':'1','packageName':'com.demo.map'}"), 3, true);
		assertEquals("com.demo.map", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

		// the app center's row button downloads; the download OK broadcast redraws it
		EntranceActivity activity = findCenterColumn(0);
		ListView rows = (ListView) find(activity, "dm_appcenter_listview");
		// Waits for four laid-out row views, not just the adapter count, because a row's button is
		// read below.
		assertTrue(waitFor(() -> rows.getChildCount() == 4));
		TextView button = (TextView) rows.getChildAt(0).findViewById(App.getIdByName(activity, "id",
				"dm_applist_txt_download"));
		assertEquals("下载", button.getText().toString());
		button.performClick();
		// Row 0 is looked up again on each poll because the redraw can give it a new view.
		assertTrue(waitFor(() -> {
			TextView redrawn = (TextView) rows.getChildAt(0).findViewById(App.getIdByName(activity, "id",
					"dm_applist_txt_download"));
			return "安装".equals(redrawn.getText().toString());
		}));
		// After the redraw, the package installer is started with the APK MIME type.
		Intent installer = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void gameCenterAsksAgainForAPageThatFailed() throws Exception {
		EntranceActivity activity = findCenterColumn(1);
		assertTrue(waitFor(() -> listCount(activity, "dm_appcenter_listview") == 4));
		TextView more = (TextView) find(activity, "dm_appcenter_load_more_tv");
		// With the server stopped, the next page fetch fails and toasts.
		TestHelper.stopServer();
		try {
			more.performClick();
			assertTrue(waitFor(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			TestHelper.startServer();
		}
		// The same tap after the restart asks again for the failed page and reaches 5 rows, so the
		// failed page was not counted as loaded.
		more.performClick();
		assertTrue(waitFor(() -> listCount(activity, "dm_appcenter_listview") == 5));
	}

	@Test
	public void aFailedFetchToasts() throws Exception {
		TestHelper.stopServer();
		try {
			// The game center's first page fetch fails, which shows the same toast.
			findCenterColumn(1);
			assertTrue(waitFor(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			TestHelper.startServer();
		}
	}
}
