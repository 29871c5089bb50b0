/*
 * Static holder of one cached thread pool whose threads are daemons, so tasks handed to execute do
 * not keep the JVM from exiting.
 */
package com.welmerex.psd.seer.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池，线程为守护线程，不阻止进程退出
 */
public class ThreadExecutor {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	private ThreadExecutor() {
	}

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}
}
