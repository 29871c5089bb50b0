/*
 * Null-or-empty checks where a string of spaces counts as not empty, unlike ToolsAPI.nullOrEmpty.
 */
package com.welmerex.psd.seer.common.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * null或空串返回true，空格不算空
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmptyString(str);
	}
}
