/*
 * Holds three process-wide registries keyed by lower-cased names: raw data source Properties,
 * built DataSource clients and MongoHandler instances. Every put uses putIfAbsent, so the first
 * entry under a name wins and later ones are dropped silently. Lookups lower-case the key too, so
 * "Orders" and "orders" reach the same entry.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper.datasource;

import com.welmerex.psd.seer.common.utils.StringUtils;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 描述: 配置缓存池，缓存配置文件配置
 */
public class DataSourceCache {
    /**
     * Keyed by the lower-cased "name" property; a Properties without "name" makes putDataSourceCfg
     * throw NullPointerException.
     */
    public static ConcurrentMap<String, Properties> DATASOURCECFG_POOL = new ConcurrentHashMap<String, Properties>();
    public static ConcurrentMap<String, DataSource> DATASOURCECLIENT_POOL = new ConcurrentHashMap<String, DataSource>();
    public static ConcurrentMap<String, MongoHandler> MONGOHANDLER_POOL = new ConcurrentHashMap<String, MongoHandler>();

    /**
     * 描述: 缓存配置文件内的配置属性
     */
    public static void putDataSourceCfg(Properties pre) { DATASOURCECFG_POOL.putIfAbsent(
            pre.getProperty("name").toLowerCase(), pre);
    }

    public static void putDataSourceClient(String dbname, DataSource ds) { DATASOURCECLIENT_POOL.putIfAbsent(
            dbname.toLowerCase(), ds);
    }

    public static void putMongoDBFactory(String name, MongoHandler mongoHandler) { MONGOHANDLER_POOL.putIfAbsent(
    		name.toLowerCase(), mongoHandler);
    }
    /**
     * The contain methods lower-case the argument directly, so a null name throws
     * NullPointerException rather than returning false.
     */
    public static boolean containMongoDBFactory(String dbname){
    	return MONGOHANDLER_POOL.containsKey(dbname.toLowerCase());
    }
    protected static Map<String, Properties> getDataSourcePool() {
        return DATASOURCECFG_POOL;
    }

    /**
     * 描述: 判断是否包含配置
     */
    public static boolean containDataSourceCfg(String name) {
        return DATASOURCECFG_POOL.containsKey(name.toLowerCase());
    }

    public static Properties getDataSourceCfg(String name) {
        // Names that StringUtils.isNotEmpty rejects return null without a map lookup.
        if (StringUtils.isNotEmpty(name))
            return DATASOURCECFG_POOL.get(name.toLowerCase());
        return null;
    }
    public static DataSource getDataSourceClient(String name){
    	if (StringUtils.isNotEmpty(name)){
    		return DATASOURCECLIENT_POOL.get(name.toLowerCase());
    	}
    	return null;
    }
    
    public static MongoHandler getMongoDBFactory(String dbname) {
    	if (StringUtils.isNotEmpty(dbname))
    		return MONGOHANDLER_POOL.get(dbname.toLowerCase());
    	return null;
	}

    /**
     * 描述: 清空
     */
    protected static void clean() {
        // Only the configuration pool is cleared; cached DataSource clients and handlers remain,
        // and nothing here closes their MongoClients.
        DATASOURCECFG_POOL.clear();
    }
}
