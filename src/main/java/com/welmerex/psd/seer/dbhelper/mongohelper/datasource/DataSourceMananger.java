/*
 * Loads data source definitions lazily from the file named by DS_CONFIG_XML into DataSourceCache
 * and builds one DataSource per requested name. initConnectionProvider checks the cached
 * configuration, reloads the whole file on a miss, then creates and caches a client only if none
 * exists yet.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper.datasource;

import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;
import com.welmerex.psd.seer.dbhelper.mongohelper.config.Config;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 数据源管理
 * 详细: 配置文件加载 缓存 等
 */
public class DataSourceMananger implements IDataSourceMananger {
    private static final Logger log = LoggerFactory.getLogger(DataSourceMananger.class);

    /**
     * 描述: 加载配置
     */
    private static void loadDataSourceConfig() {
        Config config = new Config(DS_CONFIG_XML);
        // Because the cache uses putIfAbsent, reloading never replaces a definition already cached
        // under the same name.
        for (Properties ds : config.getDatasources()) {
            DataSourceCache.putDataSourceCfg(ds);
        }
        config = null;
    }

    /**
     * Synchronized so concurrent callers for one name cannot each construct a DataSource and open
     * extra clients.
     */
    public static synchronized void initConnectionProvider(String dbname) {
        Properties cfg = DataSourceCache.getDataSourceCfg(dbname);
        if (cfg == null) {
            loadDataSourceConfig();
            cfg = DataSourceCache.getDataSourceCfg(dbname);
        }
        if (cfg == null) {
            // An unknown name is only logged; no exception is thrown and no client is cached.
            log.error("DataSource named [" + dbname + "] is not exist!");
        } else {
            DataSource ds = DataSourceCache.getDataSourceClient(dbname);
            if (ds == null) {
                DataSourceCache.putDataSourceClient(dbname, new DataSource(cfg));
            }
        }
    }
    /**
     * 描述: 清空数据源配置缓存
     */
    public static void destroy() {
        DataSourceCache.clean();
    }
}
