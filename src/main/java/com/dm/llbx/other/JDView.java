package com.dm.llbx.other;

import android.content.Context;

import com.dm.codelib.utils.LOG;

/**
 * A plain stand-in for starting JD's ad SDK, which is an ad service and not part of this build.
 */
public class JDView {
	public static void doJD(Context context) {
		LOG.v("JDView.doJD: JD's SDK is not part of this build");
	}
}
