/*
 * Builds a new Map of the requested class through its no-argument constructor, then copies each
 * non-null source into it in argument order, so a key in a later source overwrites the same key
 * from an earlier one.
 */
package com.welmerex.psd.seer.common.utils;

import java.util.Map;

/**
 * 对象合并工具
 */
public class ObjectExtend {

	private ObjectExtend() {
	}

	/**
	 * 新建clazz的实例，依次合并sources，后面的覆盖前面的；null被跳过
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Map> T extend(Class<T> clazz, Object... sources) {
		try {
			T target = clazz.getDeclaredConstructor().newInstance();
			for (Object source : sources) {
				if (source != null) {
					target.putAll((Map) source);
				}
			}
			return target;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
