package com.dm.host.listen;

import android.content.Context;
import android.view.View;

/**
 * The host app's answer to a tap on a column it added.
 */
public interface ColumnOnclickListener {
	void onclick(View view, Context context);
}
