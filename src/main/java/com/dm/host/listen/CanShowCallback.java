package com.dm.host.listen;

/**
 * Told whether the ad server has something to show.
 */
public interface CanShowCallback {
	void onResult(boolean canShow);
}
