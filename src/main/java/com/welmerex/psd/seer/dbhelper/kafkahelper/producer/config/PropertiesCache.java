package com.welmerex.psd.seer.dbhelper.kafkahelper.producer.config;

import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriter;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户缓存kafka数据源配置信息和已建立好的kafka连接池
 *
 */
public class PropertiesCache {

    /**
     * 配置信息pool
     */
    public static ConcurrentMap<String, Properties> DATASOURCECFG_POOL = new ConcurrentHashMap<>();

    /**
     * 已缓存的kafka写入器
     */
    private static final ConcurrentMap<String, KafkaWriter> KAFKAWRITER_POOL = new ConcurrentHashMap<>();

    /**
     * 放入配置到内存pool
     *
     * @param pre
     */
    public static void putDataSourceCfg(Properties pre) {
        // Keys are lowercased so lookups ignore case. putIfAbsent keeps the first config for a
        // name and ignores later ones. A config without a "name" property throws
        // NullPointerException.
        DATASOURCECFG_POOL.putIfAbsent(pre.getProperty("name").toLowerCase(), pre);
    }

    /**
     * 通过datasource名获取客户端
     *
     * @param kafkaName datasource name
     * @return kafka写入器
     */
    public static KafkaWriter getKafkaWriterClient(String kafkaName) {
        // A null or empty name returns null instead of throwing.
        if (StringUtils.isNotEmpty(kafkaName)) {
            return KAFKAWRITER_POOL.get(kafkaName.toLowerCase());
        }
        return null;
    }

    /**
     * 缓存客户端
     *
     * @param dbname kafka datasource name
     * @param kafkaWriter  kafkawriter
     */
    public static void putKafkaWriterClient(String dbname, KafkaWriter kafkaWriter) {
        // The first writer stored for a name wins. A second writer for the same name is not
        // stored.
        KAFKAWRITER_POOL.putIfAbsent(dbname.toLowerCase(), kafkaWriter);
    }

    /**
     * 获取所有kafkaWriter
     *
     * @return client pool
     */
    public static Map<String, KafkaWriter> getKafkaWriterPool() {
        // This returns the live cache, not a copy, so the caller's changes affect every user.
        return KAFKAWRITER_POOL;
    }

    /**
     * 获取内存中的datasource配置pool
     *
     * @return datasource pool
     */
    protected static Map<String, Properties> getDataSourcePool() {
        return DATASOURCECFG_POOL;
    }

    /**
     * 是否存在配置
     *
     * @param name kafka datasource name
     * @return true or false
     */
    public static boolean containDataSourceCfg(String name) {
        // Unlike the getters, a null name throws NullPointerException here.
        return DATASOURCECFG_POOL.containsKey(name.toLowerCase());
    }

    /**
     * 通过名称获取配置
     *
     * @param dbname kafka datasource name
     * @return datasource
     */
    public static Properties getDataSourceCfg(String dbname) {
        if (StringUtils.isNotEmpty(dbname)) {
            return DATASOURCECFG_POOL.get(dbname.toLowerCase());
        }
        return null;
    }

    /**
     * 清理内存
     */
    protected static void clean() {
        DATASOURCECFG_POOL.clear();
    }
}
