/*
 * Robolectric tests that drive the SDK's ad views through DMSDK against the local test server that
 * TestHelper starts before each test. They open the hint dialog, the inner big screen, the splash
 * dialog, the short and bottom banners, the embedded banner in every look and the turning image
 * view. Each test polls with waitFor until the view reaches the state under test. Tests that stop
 * the server or swap its replies restart it in a finally block, so later tests get the usual
 * replies.
 */
package com.dm.llbx;

import static com.dm.llbx.TestHelper.app;
import static com.dm.llbx.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dm.host.listen.CanShowCallback;
import com.dm.host.listen.ChooseListener;
import com.dm.llbx.common.App;
import com.dm.llbx.common.SDKStringCacheUtil;
import com.dm.llbx.sdk.DMSDK;
import com.dm.llbx.view.BomBannerView;
import com.dm.llbx.view.InnerBigXScreenDialog;
import com.dm.llbx.view.ShortBannerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
	private Activity host;
	private String chosen;

	@Before
	public void setUp() throws Exception {
		TestHelper.startServer();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private View find(View root, String id) {
		return root.findViewById(App.getIdByName(host, "id", id));
	}

	/**
	 * Each call opens a new hint dialog; its listener writes ok or cancel into chosen, which the
	 * tests read after a click.
	 */
	private Dialog showHintDialog() {
		DMSDK.showHintDialog(host, "退出?", new ChooseListener() {
			@Override
			public void ok() {
				chosen = "ok";
			}

			@Override
			public void cancel() {
				chosen = "cancel";
			}
		}, true);
		return ShadowDialog.getLatestDialog();
	}

	private View content(Dialog dialog) {
		return dialog.getWindow().getDecorView();
	}

	/**
	 * In the default mode the right button reads 确定 and answers ok. With HintDialog_Mode set to 1
	 * the buttons swap, so the left one, carrying the cancel id, reads 确定, answers ok and closes
	 * the dialog.
	 */
	@Test
	public void hintDialogButtonsFollowTheMode() {
		Dialog dialog = showHintDialog();
		TextView right = (TextView) find(content(dialog), "dm_closedialog_tv_ok");
		assertEquals("确定", right.getText().toString());
		right.performClick();
		assertEquals("ok", chosen);
		find(content(showHintDialog()), "dm_closedialog_tv_cancel").performClick();
		assertEquals("cancel", chosen);

		SDKStringCacheUtil.putString("HintDialog_Mode", "1", host);
		dialog = showHintDialog();
		TextView left = (TextView) find(content(dialog), "dm_closedialog_tv_cancel");
		assertEquals("确定", left.getText().toString());
		left.performClick();
		assertEquals("ok", chosen);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void hintDialogOkWithTheBoxTickedDownloadsTheAd() {
		View view = content(showHintDialog());
		// The choice row only becomes visible after a wait. Then ok must answer ok and lead to an
		// activity started with the APK package-archive MIME type.
		assertTrue(waitFor(() -> find(view, "dm_closedialog_lin_choice").getVisibility() == View.VISIBLE));
		assertTrue(find(view, "dm_closedialog_img_gg_con").isShown());
		// the dialog is its layout's 300dp wide, whatever the title
		float density = host.getResources().getDisplayMetrics().density;
		assertTrue(waitFor(() -> view.findViewById(android.R.id.content).getWidth() >= 300 * density));
		find(view, "dm_closedialog_tv_ok").performClick();
		assertEquals("ok", chosen);
		assertTrue(waitFor(() -> {
			Intent started = shadowOf(app()).peekNextStartedActivity();
			return started != null && "application/vnd.android.package-archive".equals(started.getType());
		}));
	}

	@Test
	public void innerBigXScreenShowsOnceAPictureLoadsThenChangesAd() throws Exception {
		DMSDK.showInnerBigXScreen(host);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof InnerBigXScreenDialog));
		InnerBigXScreenDialog dialog = (InnerBigXScreenDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Drawable first = dialog.main_img.getDrawable();
		assertTrue(waitFor(() -> dialog.main_img.getDrawable() != first));
		// tapped while the next ad's picture is on its way: the dialog stays closed
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// The loop above waits, up to 500 × 10 ms = 5 s, until the main looper has a task queued.
		// Exactly one task is run before the click. The dialog must then be closed within 1000 ms
		// and an activity must have been started.
		shadowOf(Looper.getMainLooper()).runOneTask();
		dialog.main_img.performClick();
		assertFalse(waitFor(dialog::isShowing, 1000));
		assertTrue(waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null));
	}

	@Test
	public void innerBigXScreenStopsWhenNoPictureComes() throws Exception {
		// serveOnly makes the server answer with this one ad, whose picture URL serves nothing,
		// and returns a counter of picture requests. After the first request, no other may follow
		// within 5000 ms.
		AtomicInteger pictures = TestHelper.serveOnly("[{'appId':'l10','adId':110,'doType':'2',"
				+ "'url':'http://127.0.0.1:8765/page/10','fullPic':'http://127.0.0.1:8765/img/none.png'}]");
		try {
			DMSDK.showInnerBigXScreen(host);
			assertTrue(waitFor(() -> pictures.get() == 1));
			assertFalse(waitFor(() -> pictures.get() > 1, 5000));
		} finally {
			TestHelper.stopServer();
			TestHelper.startServer();
		}
	}

	@Test
	public void appStartViewShowsTheAdCountsDownAndClosesByItself() {
		// With showTime 1 and adTime 2, the skip text must reach 跳过 1 during its countdown, and
		// the dialog must then close without a tap.
		DMSDK.showAppStartView(host, 1, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView skip = (TextView) find(content(dialog), "dm_appstart_tv_skip");
		assertTrue(waitFor(() -> skip.getText().toString().equals("跳过 1")));
		assertTrue(waitFor(() -> !dialog.isShowing()));
	}

	private PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/**
	 * The short banner must show and then close on its own timer. The bottom banner is measured at
	 * the screen's width with its height capped at the screen's. It must be under a third of the
	 * screen tall, and it must then close too.
	 */
	@Test
	public void bottomAndShortBannersPopUpAndCloseByThemselves() {
		DMSDK.showShortBanner(host);
		assertTrue(waitFor(() -> popup() instanceof ShortBannerView && popup().isShowing()));
		assertTrue(waitFor(() -> !popup().isShowing()));
		DMSDK.showBomBanner(host);
		assertTrue(waitFor(() -> popup() instanceof BomBannerView && popup().isShowing()));
		// one row at the bottom, measured as its window measures it
		DisplayMetrics screen = host.getResources().getDisplayMetrics();
		View bottom = popup().getContentView();
		bottom.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.AT_MOST));
		assertTrue(bottom.getMeasuredHeight() < screen.heightPixels / 3);
		assertTrue(waitFor(() -> !popup().isShowing()));
	}

	@Test
	public void bannerViewLooksAndCanShow() throws Exception {
		// every look at once, fetching the same pictures together: each shows its own
		String[] looks = { DMSDK.BV_TYPE_BASIC_VIEW, DMSDK.BV_TYPE_DOUBLE_VIEW, DMSDK.BV_TYPE_TWHP_VIEW,
				DMSDK.BV_TYPE_FULL_IMG_VIEW, DMSDK.BV_TYPE_BULE_VIEW, DMSDK.BV_TYPE_ICON_VIEW,
				DMSDK.BV_TYPE_WHITE_VIEW };
		View[] banners = new View[looks.length];
		ImageView[] pictures = new ImageView[looks.length];
		Drawable[] placeholders = new Drawable[looks.length];
		for (int i = 0; i < looks.length; i++) {
			banners[i] = DMSDK.getBannerView(host, looks[i], false, 100);
			// == is enough here because looks holds the DMSDK constants themselves.
			boolean pic = looks[i] == DMSDK.BV_TYPE_TWHP_VIEW || looks[i] == DMSDK.BV_TYPE_FULL_IMG_VIEW;
			pictures[i] = (ImageView) find(banners[i], pic ? "dm_banner_img_pic" : "dm_banner_img_icon");
			placeholders[i] = pictures[i].getDrawable();
		}
		View basic = banners[0];
		View full = banners[3];
		assertTrue(waitFor(() -> basic.getVisibility() == View.VISIBLE && full.getVisibility() == View.VISIBLE));
		for (int i = 0; i < looks.length; i++) {
			final int look = i;
			// Each look's picture or icon must change from the drawable it had when built within
			// 3000 ms, even with all seven fetching together.
			assertTrue(looks[i], waitFor(() -> pictures[look].getDrawable() != placeholders[look], 3000));
		}
		assertEquals("下载", ((TextView) find(basic, "dm_banner_tv_download")).getText().toString());
		assertEquals(View.GONE, find(basic, "dm_banner_img_pic").getVisibility());
		assertEquals(View.VISIBLE, find(full, "dm_banner_img_pic").getVisibility());
		assertEquals(View.GONE, find(full, "dm_banner_tv_name").getVisibility());

		// Holds the latest answer: the first wait needs true, and after the server stops the
		// second wait needs false.
		final Boolean[] canShow = new Boolean[1];
		CanShowCallback callback = new CanShowCallback() {
			@Override
			public void onResult(boolean result) {
				canShow[0] = result;
			}
		};
		DMSDK.canShowBannerView(host, callback);
		assertTrue(waitFor(() -> Boolean.TRUE.equals(canShow[0])));
		TestHelper.stopServer();
		try {
			DMSDK.canShowBannerView(host, callback);
			assertTrue(waitFor(() -> Boolean.FALSE.equals(canShow[0])));
		} finally {
			TestHelper.startServer();
		}
	}

	@Test
	public void changeImageViewTurnsThroughThePictures() {
		// With an interval of 1000 ms, a first picture must appear and then be replaced by
		// another.
		ImageView view = (ImageView) DMSDK.getChangeImageView(host, 1000);
		assertTrue(waitFor(() -> view.getDrawable() != null));
		Drawable first = view.getDrawable();
		assertTrue(waitFor(() -> view.getDrawable() != first));
	}
}
