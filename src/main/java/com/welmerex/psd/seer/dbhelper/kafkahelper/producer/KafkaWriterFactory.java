/*
 * Looks up KafkaWriter instances by name through PropertiesMananger and PropertiesCache, then
 * sends strings through one named writer or through every registered writer. Names are lowercased
 * and trimmed before lookup, so case and surrounding spaces do not matter. The GroupidGener
 * supplies the groupid whose blankness decides whether write sends a keyed record.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.producer;

import com.welmerex.psd.seer.dbhelper.kafkahelper.bean.GroupidGener;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.config.PropertiesCache;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.config.PropertiesMananger;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaWriterFactory {

    private static final Logger log = LoggerFactory.getLogger(KafkaWriterFactory.class);

    public static KafkaWriter create(String kafkaName) {
        kafkaName = kafkaName.toLowerCase().trim();
        // initConnectionProvider is called on every create, so each send goes through it before
        // PropertiesCache is read; the cache may return null, which send checks.
        PropertiesMananger.initConnectionProvider(kafkaName);
        return PropertiesCache.getKafkaWriterClient(kafkaName);
    }

    public static boolean send(String kafkaName,String topic, String data, GroupidGener gener){
        KafkaWriter kafkaWriter = create(kafkaName);
        if(kafkaWriter !=null){
            // Asks the generator for a new groupid on each call; the boolean from write passes
            // straight back to the caller.
            return kafkaWriter.write(topic, gener.getNextGroupid(), data);    
        }
        log.error("cannot find an useful kafkawriter for {}",kafkaName);
        return false;
    }
    
    /**
     * Returns true whenever at least one writer is registered, even if every write fails, because
     * failures are only logged. Each writer gets its own groupid from the generator, in the pool's
     * iteration order.
     */
    public static boolean sendToAll(String topic, String data, GroupidGener gener){
        Map<String, KafkaWriter> kafkaWriterPool = PropertiesCache.getKafkaWriterPool();
        if(MapUtils.isEmpty(kafkaWriterPool)){
            log.error("has not register any kafkawirter");
            return false;
        }
        KafkaWriter kafkaWriter = null;
        for(Iterator<Map.Entry<String, KafkaWriter>> iterator = kafkaWriterPool.entrySet().iterator();iterator.hasNext();){
            Map.Entry<String, KafkaWriter> entry  =  iterator.next();
            String kafkaName = entry.getKey();
            kafkaWriter = entry.getValue();
            if(kafkaWriter == null){
               log.error("cannot find an useful kafkawriter for {}",kafkaName);
               continue;
            }
            boolean result = kafkaWriter.write(topic, gener.getNextGroupid(), data);
            if(!result){
                log.error("kafkawriter write to {} error",kafkaName);
            }
        }
        return true;
    }
}
