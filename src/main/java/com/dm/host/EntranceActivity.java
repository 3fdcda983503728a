package com.dm.host;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dm.llbx.activity.EndViewFragment;
import com.dm.llbx.activity.FindFragMent;
import com.dm.llbx.activity.GameCenterFragment;

/**
 * Holds the SDK's screens. The intent's int extra "type" picks the first one; the end view's
 * arguments come in the bundle extra "endview".
 */
public class EntranceActivity extends FragmentActivity {
	public static final int TYPE_FIND = 1;
	public static final int TYPE_SEARCH = 3;
	public static final int TYPE_END = 4;
	public static final int TYPE_GAME = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		Intent intent = getIntent();
		int type = intent.getIntExtra("type", TYPE_FIND);
		if (type == TYPE_SEARCH) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))));
			finish();
			return;
		}
		Fragment fragment;
		if (type == TYPE_GAME) {
			fragment = new GameCenterFragment();
		} else if (type == TYPE_END) {
			fragment = new EndViewFragment();
			fragment.setArguments(intent.getBundleExtra("endview"));
		} else {
			fragment = new FindFragMent();
		}
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}

	/** Back to the previous screen, or finish at the first. */
	public void backFragment() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		backFragment();
	}
}
