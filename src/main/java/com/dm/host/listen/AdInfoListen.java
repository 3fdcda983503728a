package com.dm.host.listen;

import java.util.ArrayList;

/**
 * Gets the ads (AppInfo) of the slot that DMSDK.getAdInfo asked for.
 */
public interface AdInfoListen {
	@SuppressWarnings("rawtypes")
	void onResult(ArrayList list);
}
