package com.dm.llbx.info;

/**
 * Default texts, used until the ad server's settings give others.
 */
public class SDKString {
	// 全屏页第一栏: 加速
	public static final String END_VIEW_COLUMN_ONE_TITLE = "手机加速";
	public static final String END_VIEW_COLUMN_ONE_CON = "一键结束后台程序，让手机更快";
}
