/*
 * Keeps two process-wide static maps keyed by the lowercased data source name: raw configurations
 * and the DataSource clients built from them. Both put methods use putIfAbsent, so the first entry
 * for a name wins and later ones are silently dropped. Lookups lowercase the name too, so "Main"
 * and "main" share one entry. clean empties only the configuration map and leaves clients cached.
 */
package com.welmerex.psd.seer.dbhelper.redishelper.datasource;

import com.welmerex.psd.seer.common.utils.StringUtils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 数据源信息缓存
 */
public class DataSourceCache {
	/* 数据源信息 */
	public static ConcurrentMap<String, Properties> DATASOURCECFG_POOL = new ConcurrentHashMap<String, Properties>();

	/* 数据源客户端连接池信息 */
	public static ConcurrentMap<String, DataSource> DATASOURCECLIENT_POOL = new ConcurrentHashMap<String, DataSource>();

	public static void putDataSourceCfg(Properties pre) {
		// A configuration without a name property makes toLowerCase throw NullPointerException.
		DATASOURCECFG_POOL.putIfAbsent(pre.getProperty("name").toLowerCase(), pre);
	}

	public static void putDataSourceClient(String name, DataSource ds) {
		DATASOURCECLIENT_POOL.putIfAbsent(name.toLowerCase(), ds);
	}

	/*
	 * 返回应用所有数据源列表
	 * 
	 * @return 数据源列表 DataSources 数据源列表
	 */
	protected static Map<String, Properties> getDataSourcePool() {
		// Returns the live map, so changes made through it affect the cache.
		return DATASOURCECFG_POOL;
	}

	public static boolean containDataSourceCfg(String name) {
		// A null name throws NullPointerException here, unlike the getters below, which check the
		// name first.
		return DATASOURCECFG_POOL.containsKey(name.toLowerCase());
	}

	public static Properties getDataSourceCfg(String name) {
		if (StringUtils.isNotEmpty(name)) {
			return DATASOURCECFG_POOL.get(name.toLowerCase());
		} else {
			return null;
		}
	}

	public static DataSource getDataSourceClient(String name) {
		if (StringUtils.isNotEmpty(name)) {
			return DATASOURCECLIENT_POOL.get(name.toLowerCase());
		} else {
			return null;
		}
	}

	/* 清空数据源信息,释放内存资源 */
	protected static void clean() {
		DATASOURCECFG_POOL.clear();
	}
}
