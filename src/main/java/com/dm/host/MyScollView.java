package com.dm.host;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds a center's screen.
 */
public class MyScollView extends ScrollView {
	public MyScollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
