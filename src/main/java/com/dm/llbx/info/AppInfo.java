package com.dm.llbx.info;

import org.json.JSONObject;

/**
 * One ad, as the ad server sends it. A missing key reads as "".
 */
public class AppInfo {
	private JSONObject json;

	public AppInfo(JSONObject json) {
		this.json = json;
	}

	/** The ad as the server sent it, to hand it on in an Intent. */
	public String toJSONString() {
		return json.toString();
	}

	public String getAppId() {
		return json.optString("appId");
	}

	public int getAD_ID() {
		return json.optInt("adId");
	}

	public String getAppName() {
		return json.optString("appName");
	}

	public String getAppMs() {
		return json.optString("appMs");
	}

	public String getLongMs() {
		return json.optString("longMs");
	}

	public String getAppIconUrl() {
		return json.optString("appIconUrl");
	}

	public String getAppPicUrl() {
		return json.optString("appPicUrl");
	}

	public String getFullPic() {
		return json.optString("fullPic");
	}

	public String getDownloadNums() {
		return json.optString("downloadNums");
	}

	public String getAppSize() {
		return json.optString("appSize");
	}

	/** In the end view: "0" app, "1" read, "2" video, "3" news. */
	public String getShowType() {
		return json.optString("showType");
	}

	public String getAppCategory() {
		return json.optString("appCategory");
	}

	/** Picture urls joined by "#". */
	public String getPhotos() {
		return json.optString("photos");
	}

	public String getBookState() {
		return json.optString("bookState");
	}

	/** "1" and "104" an app to download, "103" a JD item; any other opens its link. */
	public String getAppDoType() {
		return json.optString("doType");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	/** The APK of an app to download. */
	public String getDownUrl() {
		return json.optString("downUrl");
	}

	/** The link that the ad opens. */
	public String getUrl() {
		return json.optString("url");
	}

	public boolean isApp() {
		return getAppDoType().equals("1") || getAppDoType().equals("104");
	}
}
