package com.welmerex.psd.seer.dbhelper.mongohelper.config;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Reads the <mongodb> entries of the datasource XML files matching a classpath pattern, by the rules
 * of the Kafka consumer configuration (constants, includes, DEFAULT_PROP < constants < entry).
 */
public class Config extends com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.config.Config {
	// 已经加载过的数据源配置文件，保证不重复加载
	private static final Set<String> LOADED_CONFIG_PATH = new LinkedHashSet<String>();

	// 默认数据源配置
	public static final Properties DEFAULT_PROP = new Properties();

	static {
		loadDefaultConfig(DEFAULT_PROP, "META-INF/mongodb-default.properties");
	}

	public Config(String patternPath) {
		super(patternPath, "mongodb", DEFAULT_PROP, LOADED_CONFIG_PATH);
	}
}
