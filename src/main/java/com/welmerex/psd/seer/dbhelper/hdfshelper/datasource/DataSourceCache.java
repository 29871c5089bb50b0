/*
 * Caches HDFS connection settings and the HdfsFileSystem clients built from them in two
 * process-wide maps, both keyed by the lowercased name, so lookups ignore case. Settings go in
 * first; a client is then built from them and stored under the same name. Both maps keep the first
 * value stored for a name and ignore later puts.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper.datasource;

import com.welmerex.psd.seer.common.utils.StringUtils;
import com.welmerex.psd.seer.dbhelper.hdfshelper.HdfsFileSystem;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DataSourceCache {

	public static ConcurrentMap<String, Properties> HDFSFILESYSTEMCFG_POOL = new ConcurrentHashMap<String, Properties>();

	public static ConcurrentMap<String, HdfsFileSystem> HDFSFILESYSTEM_POOL = new ConcurrentHashMap<String, HdfsFileSystem>();


	public static void putHdfsSystemCfg(Properties props) {

		// The key comes from the "name" property; if that property is missing, toLowerCase throws
		// NullPointerException.
		HDFSFILESYSTEMCFG_POOL.putIfAbsent(props.getProperty("name").toLowerCase(), props);

	}


	public static void putHdfsSystemClient(String name, HdfsFileSystem  ds) {

		HDFSFILESYSTEM_POOL.putIfAbsent(name.toLowerCase(), ds);

	}

	protected static Map<String, Properties> getHdfsSystemCfgPool() {
		return HDFSFILESYSTEMCFG_POOL;
	}

	public static boolean containHdfsSystemCfg(String name) {
		return HDFSFILESYSTEMCFG_POOL.containsKey(name.toLowerCase());
	}

	public static Properties getHdfsSystemCfg(String name) {

		// An empty or null name skips the map lookup and gets null.
		if( StringUtils.isNotEmpty(name) ) {
			return HDFSFILESYSTEMCFG_POOL.get(name.toLowerCase());
		}

		return null;

	}

	public static HdfsFileSystem getHdfsSystemClient(String name) {

		if( StringUtils.isNotEmpty(name) ) {
			return HDFSFILESYSTEM_POOL.get(name.toLowerCase());
		}

		return null;
	}

	/**
	 * 清理
	 */
	protected static void clean() {
		// Only the settings are cleared, so the next initConnectionProvider call for any name
		// reloads them from the config file.
		HDFSFILESYSTEMCFG_POOL.clear();
	}

}
