package com.dm.host.listen;

/**
 * The host app's answer to the exit dialog's buttons.
 */
public interface ChooseListener {
	void ok();

	void cancel();
}
