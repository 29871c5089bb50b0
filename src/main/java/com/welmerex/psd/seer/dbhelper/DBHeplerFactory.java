/*
 * Turns a configured connection name into a client for a relational database, MongoDB, Redis,
 * Kafka or HDFS by handing it to the matching specialised factory. Both creation methods catch
 * every Throwable, log only its message and return null, so callers must check the result before
 * use. The main method is a manual round trip that writes one JSON record to a topic and then
 * polls the same topic for records.
 */
package com.welmerex.psd.seer.dbhelper;

import com.welmerex.psd.seer.dbhelper.hdfshelper.HdfsFileSystem;
import com.welmerex.psd.seer.dbhelper.hdfshelper.HdfsSystemFactory;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReader;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReaderFactory;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriter;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriterFactory;
import com.welmerex.psd.seer.dbhelper.mongohelper.MongoDBFactory;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;
import com.welmerex.psd.seer.dbhelper.redishelper.RedisDBFactory;
import com.welmerex.psd.seer.dbhelper.redishelper.handler.RedisHandler;
import com.gdk.jdbc.DBFactory;
import com.gdk.jdbc.JdbcHandler;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 类名称：DBHeplerFactory
 *
 */
public class DBHeplerFactory {

	private static final Logger log = LoggerFactory.getLogger(DBHeplerFactory.class);

	/**
	 * Kafka readers need a consumer group id as well as the configuration name, which is why they
	 * have their own method instead of a branch in create.
	 */
	public static KafkaReader createKafkaReader(String fullname, String groupid){
    	try{
    		return KafkaReaderFactory.create(fullname, groupid);
    	}catch (Throwable t) {
    		log.error(t.getMessage());
		}
    	
    	return null;
    }
	
	/**
	 * Chooses the factory by comparing the requested class's fully qualified name with each
	 * supported handler type, so a subclass or any other type falls through to null. Example:
	 * create(name, RedisHandler.class) matches the third branch and returns
	 * RedisDBFactory.create(name) cast to the caller's type.
	 */
	public static <T> T create(String fullname, Class<T> handler) {
		
		String tname = handler.getName();
		
		try{
			
			if(StringUtils.equals(tname, JdbcHandler.class.getName())){
				
				// The unchecked cast holds only because each branch returns the factory result for
				// exactly the type it matched.
				return (T)DBFactory.create(fullname);
				
			}else if(StringUtils.equals(tname, MongoHandler.class.getName())){
				
				return (T) MongoDBFactory.create(fullname);
				
			}else if(StringUtils.equals(tname, RedisHandler.class.getName())){
				
				return (T) RedisDBFactory.create(fullname);
				
			}else if(StringUtils.equals(tname, KafkaWriter.class.getName())){
				
				return (T) KafkaWriterFactory.create(fullname);
				
			}else if(StringUtils.equals(tname, HdfsFileSystem.class.getName())){
				
				return (T)HdfsSystemFactory.create(fullname);
				
			}else{
				
				return null;
				
			}
			
		}catch (Throwable t) {
			
    		// Only the message is logged, so the stack trace of a failed connection is lost and
    		// the caller sees just null.
    		log.error(t.getMessage());
		}
    	
    	return null;
		
	}
	
	public static void main(String[] args) throws SQLException, InterruptedException, IOException {
		Map<String, Object> dataMap = Maps.newHashMap();
		dataMap.put("ZDR_DATACHANGE_V2.0", "kafka_name");
		
		Map<String, Object> dataMap2 = Maps.newHashMap();
		dataMap2.put("ZDR_DATACHANGE_V2.0", "kafka_name_12");
		
		KafkaWriter kafkaWriter = create("dft_dxgk_kafkaproducer", KafkaWriter.class);
		
		log.error("create, {}", kafkaWriter.write("ZDR_DATACHANGE_V2.0", "{\"partition\":\"2019\",\"tablename\":\"ZDR_AUTH\",\"data\":{\"AUTH_TYPE\":\"1020004\",\"AUTH_ACCOUNT\":\"13800000000\",\"DATA_SOURCE\":\"124\",\"MODEL_TYPE\":\"FK WA\",\"MODEL_REL\":\"11149_F1 11211_F1 11135_WA 11136_WW\"}}"));
		
		// The topic name is also passed as the consumer group id here.
		KafkaReader kafkaReader = createKafkaReader("common_dxgk_kafkaconsumer", "ZDR_DATACHANGE_V2.0");
		// Polls once a second without end; null or empty batches are skipped by the isNotEmpty
		// check, so only received records are logged.
		while(true){
			Thread.sleep(1000L);
			
			List<String> list = kafkaReader.read("ZDR_DATACHANGE_V2.0");
			if(CollectionUtils.isNotEmpty(list)){
				log.info("consumer, {}", list);
			}
		}
		
	}
}
