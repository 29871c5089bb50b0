/*
 * Lazily builds and caches one KafkaWriter per data-source name. initConnectionProvider looks the
 * name up in PropertiesCache, reloads every data source from the DS_CONFIG_XML config on a miss,
 * and creates a writer only if none is cached yet. Being synchronized, concurrent calls for the
 * same name create at most one writer. destroy clears only the config pool and leaves cached
 * writers in place.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.producer.config;

import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriter;
import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 数据源配置类
 */
public class PropertiesMananger implements IDataSourceMananger {
    private static final Logger log = LoggerFactory.getLogger(PropertiesMananger.class);

    //加载kafka数据源配置
    private static void loadDataSourceConfig() {
        Config config = new Config(DS_CONFIG_XML);
        for (Properties ds : config.getDatasources()) {
            // Keys are lowercased on insert, so later lookups ignore case.
            PropertiesCache.putDataSourceCfg(ds);
        }
        config = null;
    }

    //只初始化一个连接池或连接对象
    public static synchronized void initConnectionProvider(String kafkaName) {
        //判断datasource是否存在，如果不存在则加载配置文件
        Properties cfg = PropertiesCache.getDataSourceCfg(kafkaName);
        if (cfg == null) {
            // A miss reloads the whole file, but putIfAbsent keeps existing entries, so only new
            // names are added.
            loadDataSourceConfig();
            cfg = PropertiesCache.getDataSourceCfg(kafkaName);
        }
        //校验是否存在此配置
        if (cfg == null) {
            // An unknown name is only logged, so callers then get null from the writer pool.
            log.error("kafka named [" + kafkaName + "] is not exist!");
        } else {
            //判断kafka集群是否已初始化
            KafkaWriter kafkaWriter = PropertiesCache.getKafkaWriterClient(kafkaName);
            if (kafkaWriter == null) {
                log.info("正在初始化kafka: {}", kafkaName);
                //根据配置文件初始化
                PropertiesCache.putKafkaWriterClient(kafkaName, new KafkaWriter(cfg));
            }
        }
    }

    //清理内存中的数据源配置
    public static void destroy() {
        PropertiesCache.clean();
    }
}
