package com.dm.example;

import android.app.Activity;
import android.os.Bundle;

import com.dm.llbx.sdk.DMSDK;

/**
 * The host app's part: what an app that carries the SDK does when it starts.
 */
public class HostActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DMSDK.setAppInfo(this, 1001, "example");
		DMSDK.initMax(this);
	}
}
