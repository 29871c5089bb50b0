/*
 * Lowercases and trims the name, calls PropertiesMananger.initConnectionProvider with it and the
 * group, then returns the reader that PropertiesCache holds under the combined key.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer;

import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.datasource.PropertiesCache;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.datasource.PropertiesMananger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建KafkaReader实例
 */
public class KafkaReaderFactory {
	private static final Logger log = LoggerFactory.getLogger(KafkaReaderFactory.class);

	public static KafkaReader create(String kafkaName, String groupid){
		kafkaName = kafkaName.toLowerCase().trim();
		if(log.isDebugEnabled()){
			log.debug("kafkaname {}, groupid {} is init", kafkaName, groupid);
		}
		PropertiesMananger.initConnectionProvider(kafkaName, groupid);
		
		// For example, name " Main " with group g1 gives the key main_g1.
		String clientKey = kafkaName + "_" + groupid;
		return PropertiesCache.getKafkaReaderClient(clientKey);
	}
}
