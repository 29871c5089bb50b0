/*
 * Template for named background threads: run calls init, runs process only when init returns true,
 * and logs a failed init or anything thrown by either step instead of letting it escape the
 * thread.
 */
package com.welmerex.psd.seer.common.thread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台任务基类：先init，成功后执行process
 */
public abstract class BaseThread extends Thread {

	private Logger logger = LoggerFactory.getLogger(getClass());

	public BaseThread(String name) {
		super(name);
	}

	protected abstract boolean init();

	protected abstract void process();

	@Override
	public void run() {
		try {
			if (init()) {
				process();
			} else {
				logError("init failed.");
			}
		} catch (Throwable t) {
			logger.error("[" + getName() + "] " + t.getMessage(), t);
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Both log helpers put the thread name in brackets before the message.
	 */
	protected void logInfo(String msg) {
		logger.info("[{}] {}", getName(), msg);
	}

	protected void logError(String msg) {
		logger.error("[{}] {}", getName(), msg);
	}
}
