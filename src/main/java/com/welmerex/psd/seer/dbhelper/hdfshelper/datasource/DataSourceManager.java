/*
 * Sets up named HDFS clients on demand. initConnectionProvider takes a name's settings from
 * DataSourceCache, reparses the whole config file into the cache when the name is missing, and
 * then builds a client once per name and caches it.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper.datasource;

import com.welmerex.psd.seer.dbhelper.hdfshelper.HdfsFileSystem;
import com.welmerex.psd.seer.dbhelper.hdfshelper.config.Config;
import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceManager implements IDataSourceMananger  {

	
	private static final Logger log = LoggerFactory.getLogger(DataSourceManager.class);

	
	private static void loadDataSourceConfig() {
		Config config = new Config(DS_CONFIG_XML);
		for (Properties ds : config.getDatasources()) {
			DataSourceCache.putHdfsSystemCfg(ds);
		}
		config = null;
	}

	
	/**
	 * Synchronized so that two threads cannot both find no client and each build one for the same
	 * name.
	 */
	public static synchronized void initConnectionProvider(String name) {

		Properties config = DataSourceCache.getHdfsSystemCfg(name);
		if (config == null) {
			// load config from files
			loadDataSourceConfig();

			config = DataSourceCache.getHdfsSystemCfg(name);
		}

		// If the name is still unknown after the reload, an error is logged, nothing is cached,
		// and the caller gets no other signal.
		if (config == null) {
			log.error("hdfs named [" + name + "] is not exist!");
			return;
		}else {
			HdfsFileSystem client = DataSourceCache.getHdfsSystemClient(name);
			if (client == null) {
				log.info( "正在初始化hdfs: {}", name);
				
				// init
				client = new HdfsFileSystem(config);
				DataSourceCache.putHdfsSystemClient(name, client);
				
			}
		}


	}

	public static void main(String[] args) {
		loadDataSourceConfig();
	}




}
