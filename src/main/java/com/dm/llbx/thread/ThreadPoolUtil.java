/*
 * Runs every fetch on one shared cached pool, which reuses idle threads and starts new ones when
 * none is free.
 */
package com.dm.llbx.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static void doThread(Runnable runnable) {
		POOL.execute(runnable);
	}
}
