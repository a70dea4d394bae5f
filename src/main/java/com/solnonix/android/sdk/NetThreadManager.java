/*
 * Holds one process-wide fixed pool of three threads that NetManager uses for asynchronous
 * requests; a fourth concurrent task waits in the pool's queue.
 */
package com.solnonix.android.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求线程池
 */
public class NetThreadManager {

	private static NetThreadManager instance = null;

	private ExecutorService mPool = Executors.newFixedThreadPool(3);

	public static synchronized NetThreadManager getInstance() {
		if (instance == null) {
			instance = new NetThreadManager();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		mPool.execute(runnable);
	}
}
