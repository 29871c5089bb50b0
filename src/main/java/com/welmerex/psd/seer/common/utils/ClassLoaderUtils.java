/*
 * Opens a classpath resource as a stream, trying the thread context class loader first and then
 * the loader of the given class.
 */
package com.welmerex.psd.seer.common.utils;

import java.io.InputStream;

/**
 * 类加载器工具类
 */
public class ClassLoaderUtils {

	private ClassLoaderUtils() {
	}

	/**
	 * 先从线程上下文类加载器，再从callingClass的类加载器读取资源，找不到返回null
	 */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		InputStream is = null;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			is = loader.getResourceAsStream(resourceName);
		}
		// Also taken when the thread has no context loader.
		if (is == null) {
			is = callingClass.getClassLoader().getResourceAsStream(resourceName);
		}
		return is;
	}
}
