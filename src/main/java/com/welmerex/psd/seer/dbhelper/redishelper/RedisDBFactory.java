/*
 * Hands out Redis handlers by data source name: it normalises the name, asks DataSourceMananger to
 * set up the connection provider, then reads the DataSource from DataSourceCache; synchronized
 * makes concurrent calls go through setup one at a time.
 */
package com.welmerex.psd.seer.dbhelper.redishelper;

import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSource;
import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSourceCache;
import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSourceMananger;
import com.welmerex.psd.seer.dbhelper.redishelper.handler.RedisHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REDIS操作类的创建工厂
 */
public class RedisDBFactory {
	private static final Logger log = LoggerFactory.getLogger(RedisDBFactory.class);

	private RedisDBFactory() {

	}

	/**
	 * 根据配置的REDIS名称获取REDIS的操作句柄
	 * 
	 * @param redisName
	 *            REDIS名称,不能为空
	 * @return RedisHandler,REDIS操作句柄；名称为空或不存在时返回null
	 */
	public static synchronized RedisHandler create(String redisName) {
		if (redisName == null || redisName.trim().length() == 0) {
			log.warn("DataSource name can't be null!");
			return null;
		}
		// Lowercasing and trimming make lookups case-insensitive: " Main_Redis " and main_redis
		// both become main_redis.
		redisName = redisName.toLowerCase().trim();

		// 根据参数生成并向连接池中注册对象
		DataSourceMananger.initConnectionProvider(redisName);

		DataSource dsClient = DataSourceCache.getDataSourceClient(redisName);

		// Null when no cached DataSource exists for the name after setup.
		return dsClient == null ? null : dsClient.getRedisHandler();
	}
}
