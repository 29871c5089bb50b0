/*
 * Creates KafkaReader instances on demand and caches them in PropertiesCache. On a configuration
 * miss, Config parses the files matched by DS_CONFIG_XML, every resulting entry is cached, and the
 * lookup is retried. A reader is then built once per name and group pair.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.datasource;

import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReader;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.config.Config;
import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesMananger implements IDataSourceMananger{
	private static final Logger log = LoggerFactory.getLogger(PropertiesMananger.class);
	
	/**
	 * 读取kafka配置信息
	 */
	private static void loadDataSourceConfig() {
		Config config = new Config(DS_CONFIG_XML);
		for (Properties cfg : config.getDatasources()) {
			PropertiesCache.putDataSourceCfg(cfg);
		}
		config = null;
	}
	
	/**
	 * 初始化KafkaReader
	 */
	public static synchronized void initConnectionProvider(String kafkaName, String groupid) {
		Properties cfg = null;
		if ((cfg = PropertiesCache.getDataSourceCfg(kafkaName)) == null) {
			// Config's static record of loaded paths skips files already read, so a later miss for
			// an unknown name adds no entries.
			loadDataSourceConfig();
			cfg = PropertiesCache.getDataSourceCfg(kafkaName);
		} 
		
		if (cfg == null) {
			log.error("kafka named [" + kafkaName + "] is not exist!");
		} else {
			// For example, "Orders" with group "g1" gives "Orders_g1", which the cache stores as
			// "orders_g1".
			String clientKey = kafkaName + "_" + groupid;
			KafkaReader kafkaReader = PropertiesCache.getKafkaReaderClient(clientKey);
			if (kafkaReader == null) {
				log.info("正在初始化kafka reader: {}, groupid: {}", kafkaName, groupid);
				// The method is synchronized, so two callers cannot both see no reader and each
				// construct one.
				PropertiesCache.putKafkaReaderClient(clientKey, new KafkaReader(cfg, groupid));
			}
		}
	}

	/**
	 * 清理数据源配置缓存
	 */
	public static void destroy() {
		PropertiesCache.clean();
	}
}
