/*
 * Gives the current Unix time in whole seconds, dropping the milliseconds.
 */
package com.welmerex.psd.seer.common.utils;

/**
 * 时间工具类
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 当前时间，单位：秒
	 */
	public static long current() {
		return System.currentTimeMillis() / 1000L;
	}
}
