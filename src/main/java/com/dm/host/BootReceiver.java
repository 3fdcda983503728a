package com.dm.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dm.llbx.service.BootReceiverUtil;

/**
 * Boot, network, unlock, SMS and package events, handed on to BootReceiverUtil.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		new BootReceiverUtil(this).onReceive(context, intent);
	}
}
