/*
 * Stateless string, JSON, array and sleep helpers; the JSON lookup shares one ObjectMapper and
 * logs, then swallows, any parse failure by returning null.
 */
package com.welmerex.psd.seer.common.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具方法
 */
public class ToolsAPI {

	private static final Logger log = LoggerFactory.getLogger(ToolsAPI.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ToolsAPI() {
	}

	/**
	 * null、空串或全空格返回true
	 */
	public static boolean nullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 在json串中查找key的值，任意层级均可，例如 {"data":{"MODEL_TYPE":"FK WA"}} 中的 MODEL_TYPE。
	 * 找不到或json非法时返回null
	 */
	public static String getJsonString(String json, String key) {
		if (nullOrEmpty(json) || nullOrEmpty(key)) {
			return null;
		}
		try {
			// findValue walks the tree in document order, checking each field name before
			// descending into that field's value, so with a repeated key the first one met wins.
			JsonNode node = MAPPER.readTree(json).findValue(key);
			if (node == null || node.isNull()) {
				return null;
			}
			// Scalars come back as plain text (MODEL_TYPE in the example gives FK WA, a number 5
			// gives 5); objects and arrays come back as their JSON text.
			return node.isValueNode() ? node.asText() : node.toString();
		} catch (Exception e) {
			log.error("parse json failed: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * 数组中是否包含指定字符串
	 */
	public static boolean contains(String[] array, String str) {
		if (array == null) {
			return false;
		}
		for (String s : array) {
			// A null element matches only a null str, and a null str never throws against non-null
			// elements.
			if (s == null ? str == null : s.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 休眠指定秒数，被中断时提前返回
	 */
	public static void doSleep(int seconds) {
		try {
			TimeUnit.SECONDS.sleep(seconds);
		} catch (InterruptedException e) {
			// Setting the flag again lets the caller still see the interruption after this early
			// return.
			Thread.currentThread().interrupt();
		}
	}
}
