/*
 * Checks the ad data layer against the local ad server from TestHelper. DMSDK.getAdInfo hands a
 * slot's ads to an AdInfoListen that stores them in result. ADInfoHelper keeps or drops the ads of
 * a JSON array by doType and by whether their package is installed.
 */
package com.dm.llbx;

import static com.dm.llbx.TestHelper.app;
import static com.dm.llbx.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dm.host.listen.AdInfoListen;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.sdk.DMSDK;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * Set by the listener when a fetch answers. Each step clears it to null first, so waitFor sees
	 * only the new answer.
	 */
	private ArrayList<?> result;

	private AdInfoListen listen = new AdInfoListen() {
		@Override
		public void onResult(@SuppressWarnings("rawtypes") ArrayList list) {
			result = list;
		}
	};

	@Test
	public void getAdInfoGivesTheAdsOfTheSlot() throws Exception {
		TestHelper.startServer();
		DMSDK.getAdInfo(app(), 3, listen);
		assertTrue(waitFor(() -> result != null));
		assertEquals(2, result.size());
		assertEquals("相机", ((AppInfo) result.get(0)).getAppName());

		result = null;
		DMSDK.getAdInfo(app(), 5, listen);
		assertTrue(waitFor(() -> result != null));
		assertEquals(3, result.size());

		result = null;
		DMSDK.getAdInfo(app(), 9, listen);
		// Slot 9 brings no callback within 1000 ms, so result stays null and waitFor gives false.
		assertFalse(waitFor(() -> result != null, 1000));
	}

	@Test
	public void anInstalledAppCanShowOnlyWhenAskedFor() throws Exception {
		// The leading 7 is not an object and adds no row. The two ads share one package and differ
		// only in doType.
		JSONArray array = new JSONArray("[7, {'doType':'1','packageName':'com.demo.map'},"
				+ " {'doType':'2','packageName':'com.demo.map'}]");
		assertEquals(2, ADInfoHelper.getCanShowAppInfoArray(app(), array, false).size());
		TestHelper.install("com.demo.map");
		// With the package installed and the last argument false, only the doType 2 ad is kept.
		// With true, both come back.
		ArrayList<AppInfo> shown = ADInfoHelper.getCanShowAppInfoArray(app(), array, false);
		assertEquals(1, shown.size());
		assertEquals("2", shown.get(0).getAppDoType());
		assertEquals(2, ADInfoHelper.getCanShowAppInfoArray(app(), array, true).size());
		// getCanShowJSONObject gives null for doType 104 with the package installed.
		assertNull(ADInfoHelper.getCanShowJSONObject(app(), new JSONArray("[{'doType':'104','packageName':'com.demo.map'}]"), false));
	}
}
