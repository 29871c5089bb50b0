/*
 * Keeps two process-wide concurrent maps keyed by lowercased name: Kafka consumer configuration
 * Properties, keyed by their "name" property, and KafkaReader instances, keyed by a
 * caller-supplied string. Both put methods use putIfAbsent, so the first entry stored under a name
 * stays and later ones for the same name are ignored. Every lookup lowercases its key, so "Orders"
 * and "orders" find the same entry.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.datasource;

import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReader;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/** 
 * <p>Discription:[数据连接池管理]</p> 
 */
public class PropertiesCache {
	// 数据源配置 Pool
	public static ConcurrentMap<String, Properties> DATASOURCECFG_POOL = new ConcurrentHashMap<String, Properties>();
	// KafkaReader Pool
	private static final ConcurrentMap<String, KafkaReader> KAFKAREADER_POOL = new ConcurrentHashMap<String, KafkaReader>();
	
	/**
	 * 放置KAFKA CONFIG
	 * @param pre
	 */
	public static void putDataSourceCfg(Properties pre) {
		// The configuration must carry a "name" property; if it is absent, getProperty returns
		// null and toLowerCase throws a NullPointerException.
		DATASOURCECFG_POOL.putIfAbsent(pre.getProperty("name").toLowerCase(), pre);
	}

	/**
	 * 放置KafkaReader
	 * @param dbname
	 * @param kafkaReader
	 */
	public static void putKafkaReaderClient(String dbname, KafkaReader kafkaReader) {
		KAFKAREADER_POOL.putIfAbsent(dbname.toLowerCase(), kafkaReader);
	}
	
	/**
	 * 获取KafkaReader池
	 * @return
	 */
	public static Map<String, KafkaReader> getKafkaReaderPool() {
		return KAFKAREADER_POOL;
	}
	
	/**
	 * 获取KafkaReader
	 * @param kafkaName
	 * @return
	 */
	public static KafkaReader getKafkaReaderClient(String kafkaName) {
		// A null or empty name returns null instead of throwing.
		if (StringUtils.isNotEmpty(kafkaName)) {
			return KAFKAREADER_POOL.get(kafkaName.toLowerCase());
		} else {
			return null;
		}
	}
	
	protected static Map<String, Properties> getDataSourcePool() {
		return DATASOURCECFG_POOL;
	}

	/**
	 * 数据源配置中是否包含dsname数据源
	 * 
	 * @param name
	 * @return
	 */
	public static boolean containDataSourceCfg(String name) {
		// Unlike the getters, this lowercases without a check, so a null name throws a
		// NullPointerException.
		return DATASOURCECFG_POOL.containsKey(name.toLowerCase());
	}

	/**
	 * 获取数据源配置
	 * @param dbname
	 * @return
	 */
	public static Properties getDataSourceCfg(String dbname) {
		if (StringUtils.isNotEmpty(dbname)) {
			return DATASOURCECFG_POOL.get(dbname.toLowerCase());
		} else {
			return null;
		}
	}

	/**
	 * Only the configuration map is emptied; cached KafkaReader instances stay in their pool.
	 */
	protected static void clean() {
		DATASOURCECFG_POOL.clear();
	}

}
