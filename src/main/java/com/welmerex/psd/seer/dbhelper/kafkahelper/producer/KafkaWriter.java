/*
 * Wraps one Kafka producer for string messages, built from a Properties set with host, port,
 * serializer, partitioner and partition.max.key entries, any of which an optional
 * UCMPropertyValueResolver may override. The constructor derives the settings and calls init,
 * which builds the broker list and the producer. write sends one record and waits for it. When
 * sending fails, write closes and drops the producer so that the next write rebuilds it through
 * init from the stored hosts and class names. Keyed sends rotate a per-topic counter held in a
 * static map shared by every instance.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.producer;

import com.gdk.jdbc.plugin.ucm.UCMPropertyValueResolver;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.clients.producer.internals.DefaultPartitioner;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @ClassName: KafkaWriter 
* @Description: kafka写入方法
*/
public class KafkaWriter {

	private static final Logger log             = LoggerFactory.getLogger(KafkaWriter.class);

    private Producer<String, String>      _producer    = null;

    private Set<String>                   _kafka_ip    = Sets.newHashSet();

    private int                           _port        = 0;

    private String keySerializerClass;

    private String valSerializerClass;

    private String partitionerClass;

    /**
     * Upper bound of the rotating partition key; it stays 12 unless partition.max.key is all
     * digits.
     */
    private int partitionMaxKey = 12;

    public KafkaWriter(Properties cfg) {
        // With no configuration the writer has no hosts and no producer, so every write retries
        // init, which fails on the empty host set and returns false.
        if (cfg == null) return;
        UCMPropertyValueResolver ucmPropertyValueResolver = null;
        // The resolver is optional: if it cannot be created, even when its classes are absent, the
        // raw property values are used.
        try {
            ucmPropertyValueResolver = new UCMPropertyValueResolver();
        }catch (Throwable t){
            log.debug("統一配置中心jar文件缺失", t);
        }
        String kafkaIps = cfg.getProperty("host");
        String kafka_port = cfg.getProperty("port");
        String keySerializerClass = cfg.getProperty("key.serializer");
        String valSerializerClass = cfg.getProperty("value.serializer");
        String partitionerClass = cfg.getProperty("partitioner.class");
        String partitionMaxKey = cfg.getProperty("partition.max.key");
        if(ucmPropertyValueResolver != null) {
            kafkaIps = ucmPropertyValueResolver.resolvePropertyValue("host", kafkaIps);
            kafka_port = ucmPropertyValueResolver.resolvePropertyValue("port", kafka_port);
            keySerializerClass = ucmPropertyValueResolver.resolvePropertyValue("key.serializer", keySerializerClass);
            valSerializerClass = ucmPropertyValueResolver.resolvePropertyValue("value.serializer", valSerializerClass);
            partitionerClass = ucmPropertyValueResolver.resolvePropertyValue("partitioner.class", partitionerClass);
            partitionMaxKey = ucmPropertyValueResolver.resolvePropertyValue("partition.max.key", partitionMaxKey);
        }
        if(StringUtils.isBlank(keySerializerClass)) keySerializerClass = StringSerializer.class.getName();
        if(StringUtils.isBlank(valSerializerClass)) valSerializerClass = StringSerializer.class.getName();
        if(StringUtils.isBlank(partitionerClass)) partitionerClass = DefaultPartitioner.class.getName();
        // isNumeric accepts digits only, so a value such as -1 or 5.0 keeps the default of 12.
        if(StringUtils.isNumeric(partitionMaxKey)) this.partitionMaxKey = Integer.parseInt(partitionMaxKey);
        Set<String> kafka_ip_set = Sets.newHashSet();
        kafka_ip_set.addAll(Arrays.asList(StringUtils.split(kafkaIps, ",")));
        // A missing or non-numeric port makes parseInt throw here, before init runs.
        init(kafka_ip_set, Integer.parseInt(kafka_port), keySerializerClass, valSerializerClass, partitionerClass);
    }

    /**
     * Reports failure by returning false instead of throwing, and leaves _producer null, which
     * write uses as the signal to call init again. Blank serializer or partitioner arguments do
     * not overwrite the class names already stored.
     */
    private boolean init(Set<String> kafka_ip_list, int kafka_port, String keySerializerClass,
            String valSerializerClass, String partitionerClass) {
        try {
            if (kafka_ip_list == null || kafka_ip_list.size() == 0) {
                throw new Exception("kafkaSender init failed,kafka_ip_list is null.");
            }
            _kafka_ip.addAll(kafka_ip_list);
            _port = kafka_port;
            if (StringUtils.isNotBlank(keySerializerClass)) {
                this.keySerializerClass = keySerializerClass;
            }
            if (StringUtils.isNotBlank(valSerializerClass)) {
                this.valSerializerClass = valSerializerClass;
            }
            if (StringUtils.isNotBlank(partitionerClass)) {
                this.partitionerClass = partitionerClass;
            }
            String ip_list = "";
            String ip;
            // Joins each host with the port; for example, hosts a and b with port 9092 give
            // a:9092,b:9092, in the set's iteration order.
            for (Iterator<String> iterator = kafka_ip_list.iterator(); iterator.hasNext();) {
                ip = iterator.next();
                if (ip_list.isEmpty()) {
                    ip_list = ip + ":" + kafka_port;
                } else {
                    ip_list = ip_list + "," + ip + ":" + kafka_port;
                }
            }
            log.info("metadata.broker.list = {}", ip_list);
            Properties proper = new Properties();
            proper.put("key.serializer", keySerializerClass);
            proper.put("value.serializer", valSerializerClass);
            proper.put("partitioner.class", partitionerClass);
            proper.put("bootstrap.servers", ip_list);
            _producer = new KafkaProducer<String, String>(proper);
            log.info("kafka 生产者客户端初始化成功.");
            return true;
        } catch (Exception e) {
            log.error(
                "kafkaSender init failed --" + e.getMessage(),
                e);
            _producer = null;
            return false;
        }
    }

    public boolean write(String topic, String data) {
        return write(topic, null, data);
    }

    /**
     * Returns true only after the record's send completes; a failed init or any exception yields
     * false.
     */
    public boolean write(String topic, String groupid, String data) {
        try {
            if (_producer == null) {
                log.warn("生产者客户端未成功初始化,现在重新开始初始化..." + topic);
                if(!init(_kafka_ip, _port, keySerializerClass, valSerializerClass, partitionerClass)) {
                	return false;
                }
            }
			Future<RecordMetadata> sent;
			// The groupid is used only as a switch. A blank one sends without a key and leaves the
			// partition choice to the configured partitioner; any other value sends with a
			// rotating key instead of the groupid itself.
			if (StringUtils.isBlank(groupid)) {
				sent = _producer.send(new ProducerRecord<String, String>(topic, data));
			} else {
				// 按主题轮转分区键
				AtomicLong counter = atomicLongMap.computeIfAbsent(topic,k->new AtomicLong());
				long partitionKey;
				// Locking the per-topic counter makes the read and the advance one step across
				// threads. With the default of 12, successive writes to a topic get keys 1 through
				// 12, then 12 again as the counter resets to 0, then 1 onward.
				synchronized (counter) {
					partitionKey = counter.get();
					if (partitionKey >= partitionMaxKey) {
						counter.set(0);
					} else {
						partitionKey = counter.addAndGet(1);
					}
				}
				sent = _producer.send(new ProducerRecord<String, String>(topic, String.valueOf(partitionKey), data));
			}
            if (log.isDebugEnabled()) {
                log.debug("KafkaSender[{}] -- send [{}] to kafka successfully.", topic, data);
            }
			// flush blocks until buffered records are sent, so each write waits for its record
			// before returning; get throws when the record failed.
			_producer.flush();
			sent.get();
			return true;
        } catch (Exception e) {
            log.error("kafka write failed.", e);
            // Closing and dropping the producer makes the next write run init again with the stored
            // hosts and serializers.
            if (_producer != null) _producer.close();
            _producer = null;
        }
        return false;
    }

    /**
     * @return the _producer
     */
    public Producer<String, String> get_producer() {
        return _producer;
    }

    /**
     * @return the _kafka_ip
     */
    public Set<String> get_kafka_ip() {
        // Returns the writer's own set, not a copy, so changes made through it alter the hosts
        // that init uses when it reruns.
        return _kafka_ip;
    }

    /**
     * @return the _port
     */
    public int get_port() {
        return _port;
    }

    /**
     * @return the keySerializerClass
     */
    public String getKeySerializerClass() {
        return keySerializerClass;
    }

    /**
     * @return the valSerializerClass
     */
    public String getValSerializerClass() {
        return valSerializerClass;
    }

    /**
     * @return the partitionerClass
     */
    public String getPartitionerClass() {
        return partitionerClass;
    }

    public int getPartitionMaxKey() {
        return partitionMaxKey;
    }

	/**
	 * Static and concurrent, so all KafkaWriter instances share one counter per topic name; an
	 * entry is created on the first keyed write to that topic and is never removed here.
	 */
	private static final Map<String, AtomicLong> atomicLongMap = Maps.newConcurrentMap();

}
