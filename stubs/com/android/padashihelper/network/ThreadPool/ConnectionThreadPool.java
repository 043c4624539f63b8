package com.android.padashihelper.network.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's helper library, which no package registry serves.
 * Runs each task on a pool thread; tasks may block for as long as a connection
 * lives, so the pool has no cap. After ShutDown the next getInstance gives a new pool.
 */
public class ConnectionThreadPool {
	private static ConnectionThreadPool instance;

	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ConnectionThreadPool getInstance() {
		if (instance == null) {
			instance = new ConnectionThreadPool();
		}
		return instance;
	}

	public void AddTask(Runnable task) {
		pool.execute(task);
	}

	public void ShutDown() {
		synchronized (ConnectionThreadPool.class) {
			if (instance == this) {
				instance = null;
			}
		}
		pool.shutdownNow();
	}
}
