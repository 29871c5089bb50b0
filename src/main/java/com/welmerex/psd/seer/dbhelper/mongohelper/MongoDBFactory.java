/*
 * Hands out reusable MongoHandler objects for a named MongoDB data source. Each create method
 * returns null with a warning on a blank name, then lowercases and trims the name, has
 * DataSourceMananger set up its connection provider, and builds or reuses a handler cached in
 * DataSourceCache under the data source and database names. The one-argument form takes the
 * database name from the data source's configured dbname.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper;

import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSource;
import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSourceCache;
import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSourceMananger;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandlerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * MongoDB操作类的创建工厂
*/
public class MongoDBFactory {
	private static final Logger log = LoggerFactory
			.getLogger(MongoDBFactory.class);

	private MongoDBFactory() {

	}

	/**
	 * 根据配置的MongoDB名称获取MongoDB的操作句柄
	 * 
	 * @param mongodbName
	 *            MongoDB名称,不能为空
	 * @return MongoHandler,MongoDB操作句柄
	 */
	public static synchronized MongoHandler create(String mongodbName) {
		MongoHandler mongo = null;

		if (mongodbName == null || mongodbName.trim().length() == 0) {
			log.warn("DataSource name can't be null!");
			return null;
		}
		// Normalising before set-up and lookup makes " Main" and "main" share one provider and one
		// cached handler.
		mongodbName = mongodbName.toLowerCase().trim();

		// 根据参数生成并向连接池中注册对象
		DataSourceMananger.initConnectionProvider(mongodbName);

		DataSource dsClient = DataSourceCache.getDataSourceClient(mongodbName);

		mongo = createMongoHandler(mongodbName, dsClient.getDbname());

		return mongo;
	}

	/**
	 * 根据配置的MongoDB名称和数据库名称获取MongoDB的操作句柄
	 * 
	 * @param mongodbName
	 *            MongoDB名称,不能为空
	 * @param dbName
	 *            数据库名称,不能为空
	 * @return MongoHandler,MongoDB操作句柄
	 */
	public static synchronized MongoHandler create(String mongodbName,
			String dbName) {
		MongoHandler mongo = null;

		if (mongodbName == null || mongodbName.trim().length() == 0
				|| dbName == null || dbName.trim().length() == 0) {
			log.warn("DataSource name or dbName can't be null!");
			return null;
		}
		// dbName is not trimmed here, so surrounding spaces become part of the cache key.
		mongodbName = mongodbName.toLowerCase().trim();

		// 根据参数生成并向连接池中注册对象
		DataSourceMananger.initConnectionProvider(mongodbName);

		mongo = createMongoHandler(mongodbName, dbName);

		return mongo;
	}

	private static MongoHandler createMongoHandler(String mongodbName,
			String dbName) {

		DataSource dsClient = DataSourceCache.getDataSourceClient(mongodbName);

		// For example, data source "main" and database "Logs" give the key "main_logs", so
		// database names differing only in case share one handler.
		String mongodbKey = (mongodbName + "_" + dbName).toLowerCase();
		// 如果MongoDBFactory池中已存在，则直接返回该对象，否则重新生成
		if (!DataSourceCache.containMongoDBFactory(mongodbKey)) {
			DataSourceCache.putMongoDBFactory(mongodbKey, new MongoHandlerImpl(
					dsClient.getDB(dbName)));
		}
		return DataSourceCache.getMongoDBFactory(mongodbKey);
	}
}
