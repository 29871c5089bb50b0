/*
 * Creates one cached DataSource per name on first request. initConnectionProvider looks up the
 * configuration, reloads all configurations from DS_CONFIG_XML when it is absent, logs and returns
 * if it is still missing, and builds a client only if none is cached. The method is synchronized
 * on the class, so concurrent first calls for one name build a single pool.
 */
package com.welmerex.psd.seer.dbhelper.redishelper.datasource;

import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;
import com.welmerex.psd.seer.dbhelper.redishelper.config.Config;

import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceMananger implements IDataSourceMananger {
	private static final Logger log = LoggerFactory.getLogger(DataSourceMananger.class);

	private static void loadDataSourceConfig() {
		Config config = new Config(DS_CONFIG_XML);
		Iterator<Properties> itr = config.getDatasources().iterator();
		while (itr.hasNext()) {
			// Because of putIfAbsent, reloading never replaces a configuration already cached
			// under the same name.
			DataSourceCache.putDataSourceCfg(itr.next());
		}
		itr = null;
		config = null;
	}

	public synchronized static void initConnectionProvider(String name) {
		Properties cfg = DataSourceCache.getDataSourceCfg(name);// 获取应用数据源配置
		if (cfg == null) {
			loadDataSourceConfig();
			cfg = DataSourceCache.getDataSourceCfg(name);
		}
		if (cfg == null) {
			log.error("DataSource named [" + name + "] is not exist!");
			return;
		}
		DataSource ds = DataSourceCache.getDataSourceClient(name);

		// Once cached, a client is reused by every later call for that name.
		if (ds == null) {
			DataSourceCache.putDataSourceClient(name, new DataSource(cfg));
		}
	}

	/* 释放内存 */
	public static void destroy() {
		// Only configurations are cleared; cached clients remain, so a later init reloads the file
		// but keeps the existing client.
		DataSourceCache.clean();
	}

}
