/*
 * Handles the broadcasts that a BroadcastReceiver passes on to it. Boot, connectivity change,
 * unlock and incoming SMS each call OmAction.checkResidentService. Package added, replaced and
 * removed pass the bare package name to OmAction's install or uninstall handlers. On unlock it
 * also counts unlocks in shared preferences and shows a push view on every pingLv-th unlock.
 */
package com.dm.llbx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dm.codelib.utils.LOG;
import com.dm.codelib.utils.SharedPreferencesUtil;
import com.dm.codelib.utils.TextUtil;
import com.dm.llbx.common.OmAction;
import com.dm.llbx.common.SDKStringCacheUtil;
import com.dm.llbx.sdk.DMSDK;

public class BootReceiverUtil {
	
	private BroadcastReceiver mBroadcastReceiver;

	public BootReceiverUtil(BroadcastReceiver bc) {
		mBroadcastReceiver = bc;

	}
	
	/**
	 * Dispatches on the action string; a null intent and any action not listed here are ignored.
	 */
	public void onReceive(final Context context, Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			LOG.v("onReceive==" + action);
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {// 开机时
				
				OmAction.checkResidentService(context);

			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {// 网络切换时
				LOG.v("网络切换");

				OmAction.checkResidentService(context);

			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				LOG.v("解锁");
				// 开启常驻服务
				OmAction.checkResidentService(context);
				this.tryUnLockPush(context);

			} else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) { // 收到短信信息的时候
				LOG.v("收到短信");

				OmAction.checkResidentService(context);

			} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				// 安装
				String packageName = intent.getDataString();
				LOG.v("安装了" + packageName);
				if (TextUtil.notNull(packageName)) {
					// getDataString gives a URI such as package:com.example.app, and removing the
					// scheme leaves com.example.app for OmAction.
					packageName = packageName.startsWith("package:") ? packageName.replace("package:", "") : packageName;
					OmAction.installResidentService(context, packageName);
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// 更新
				String packageName = intent.getDataString();
				LOG.v("替换了" + packageName);
				if (TextUtil.notNull(packageName)) {
					packageName = packageName.startsWith("package:") ? packageName.replace("package:", "") : packageName;
					OmAction.installResidentService(context, packageName);
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// 卸载
				String packageName = intent.getDataString();
				LOG.v("卸载了" + packageName);
				if (TextUtil.notNull(packageName)) {
					packageName = packageName.startsWith("package:") ? packageName.replace("package:", "") : packageName;
					OmAction.uninstallResidentService(context, packageName);
				}
			}

		}
	}

	private void tryUnLockPush(final Context context) {
		// pingLv comes from the SDK string cache and defaults to 5; a value of 0 or below turns
		// unlock pushes off, and the counter is then not advanced.
		int pingLv = SDKStringCacheUtil.getInt("UnLockPushPingLv", 5, context);
		if (pingLv > 0) {
			int times = SharedPreferencesUtil.getInt(context, "UnLockTimes", 0);

			LOG.v(String.format("times = %d, pingLv = %d", times, pingLv));

			// 每解锁pingLv次推送一次
			if ((times % pingLv) == 0) {
				LOG.v("do push");
				DMSDK.showPushView(context);
			}

			// The count is saved after the check, so the value tested is the number of earlier
			// unlocks.
			times++;
			SharedPreferencesUtil.putInt(context, "UnLockTimes", times);
		}
	}
}
