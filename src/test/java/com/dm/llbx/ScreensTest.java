package com.dm.llbx;

import static com.dm.llbx.TestHelper.app;
import static com.dm.llbx.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.host.EntranceActivity;
import com.dm.host.listen.ColumnOnclickListener;
import com.dm.llbx.common.App;
import com.dm.llbx.sdk.DMSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Activity host;

	@Before
	public void setUp() throws Exception {
		TestHelper.startServer();
		DMSDK.ColumnInfos_Find.clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static View find(Activity activity, String id) {
		return activity.findViewById(App.getIdByName(activity, "id", id));
	}

	/** The EntranceActivity that the last startActivity asked for. */
	static EntranceActivity entrance() {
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
		assertEquals(5, list.getChildCount());
		View hostRow = list.getChildAt(4);
		assertEquals("我的栏目", ((TextView) hostRow.findViewById(App.getIdByName(activity, "id",
				"dm_findcenter_item_tv_title"))).getText().toString());
		hostRow.performClick();
		assertEquals(hostRow, tapped[0]);

		list.getChildAt(0).performClick();
		shadowOf(activity.getMainLooper()).idle();
		final ListView rows = (ListView) find(activity, "dm_appcenter_listview");
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 4));
		final TextView more = (TextView) find(activity, "dm_appcenter_load_more_tv");
		more.performClick();
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 6));
		more.performClick();
		assertTrue(waitFor(() -> "没有更多信息".equals(more.getText().toString())));

		activity.backFragment();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(find(activity, "dm_findcenter_list").isShown());
		activity.backFragment();
		assertTrue(activity.isFinishing());
	}
}
