/*
 * Consumes Kafka topics through the ZooKeeper-based high-level consumer connector and hands out
 * messages in batches. The Properties constructor reads host, port and tuning settings, passing
 * them through UCMPropertyValueResolver when that class can be created, and then init builds the
 * connector and starts one CheckConsumerTask. Each registered topic gets a buffer that fetch tasks
 * fill and read drains without blocking; fetching is started lazily by read. All public methods
 * are synchronized on the instance, so init and cleanDataPipe run nested under read's lock.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer;

import com.welmerex.psd.seer.common.thread.ThreadExecutor;
import com.welmerex.psd.seer.common.utils.DateUtils;
import com.welmerex.psd.seer.common.utils.ExpressionParser;
import com.welmerex.psd.seer.common.utils.ToolsAPI;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner.CheckConsumerTask;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner.FetchKafkaMessage;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner.KafkaBuffer;
import com.gdk.jdbc.plugin.ucm.UCMPropertyValueResolver;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaReader {
	private static final Logger log = LoggerFactory.getLogger(KafkaReader.class);

	private ConsumerConnector _consumer = null;
	/**
	 * Maps each topic to its stream count and is passed as is to createMessageStreams.
	 */
	private Map<String, Integer> _topic_map = Maps.newConcurrentMap();
	/**
	 * Streams opened on the current connector; null until openMsgStream succeeds and reset by
	 * init, so non-null means the connector has already been used.
	 */
	private Map<String, List<KafkaStream<byte[], byte[]>>> _msgStream = null;
	/**
	 * One buffer per registered topic; fetch tasks fill it and read drains it.
	 */
	private Map<String, KafkaBuffer> _msg_buffer = Maps.newConcurrentMap();

	//以下是参数的初始值
	private boolean _check_task_start = false;
	private CheckConsumerTask _check_task = null;
	/**
	 * Set on each init and on each read that keeps data; checkDataPipe measures idle time from it.
	 */
	private long _last_recv_data_time = 0L;
	/**
	 * When true, offset-reset and auto-commit settings reach the connector and read commits
	 * offsets after a kept batch; a missing extract.consumer value yields false.
	 */
	private boolean _extract_consumer = true;
	private String _groupid = "";
	private Set<String> _zk_ip = new HashSet<String>();
	private int _port = 0;
	private String autoOffsetReset = "";
	private String enableAutoCommit = "";
	private int topicThreadCount = 6;//默认开6个线程去kafka取数据
	private int topicReadCount = 3000;//默认从kafka每次取数据的最大量
	private String fetchMessageMaxBytes = "";
	
	/**
	 * construct method
	 */
	public KafkaReader(){
	}
	/**
	 * construct method
	 */
	public KafkaReader(boolean extract_consumer){
		_extract_consumer = extract_consumer;
	}

	public KafkaReader(Properties cfg,String groupid){
		if(cfg == null){
			return;
		}
		UCMPropertyValueResolver ucmPropertyValueResolver = null;
		// Throwable is caught, so a resolver whose classes cannot load stays null and the raw
		// property values are used.
		try {
			ucmPropertyValueResolver = new UCMPropertyValueResolver();
		} catch (Throwable t) {
			log.debug("统一配置中心jar文件缺失", t);
		}
		ExpressionParser expressionParser = new ExpressionParser();
		
		String kafkaIps = cfg.getProperty("host");
		String kafkaPort = cfg.getProperty("port");
		String extractConsumer = cfg.getProperty("extract.consumer");
		String autoOffsetReset = cfg.getProperty("auto.offset.reset");
		String enableAutoCommit = cfg.getProperty("enable.auto.commit");
		String topicThreadCount = cfg.getProperty("default.topic.thread.count");
		String topicReadCount = cfg.getProperty("default.topic.read.count");
		String fetchMessageMaxBytes = cfg.getProperty("fetch.message.max.bytes");
		if(ucmPropertyValueResolver != null) {
			kafkaIps = ucmPropertyValueResolver.resolvePropertyValue("host", kafkaIps);
			kafkaPort = ucmPropertyValueResolver.resolvePropertyValue("port", kafkaPort);
			extractConsumer = ucmPropertyValueResolver.resolvePropertyValue("extract.consumer", extractConsumer);
			autoOffsetReset = ucmPropertyValueResolver.resolvePropertyValue("auto.offset.reset", autoOffsetReset);
			enableAutoCommit = ucmPropertyValueResolver.resolvePropertyValue("enable.auto.commit", enableAutoCommit);
			topicThreadCount = ucmPropertyValueResolver.resolvePropertyValue("default.topic.thread.count", topicThreadCount);
			topicReadCount = ucmPropertyValueResolver.resolvePropertyValue("default.topic.read.count", topicReadCount);
			fetchMessageMaxBytes = ucmPropertyValueResolver.resolvePropertyValue("fetch.message.max.bytes", fetchMessageMaxBytes);
		}
		
		Set<String> kafka_ip_set = Sets.newHashSet();
		// Hosts are split on commas with empty tokens dropped, so "a,,b" gives {a, b}; a missing
		// host makes split return null and asList throw.
		kafka_ip_set.addAll(Arrays.asList(StringUtils.split(kafkaIps, ",")));
		_extract_consumer = Boolean.valueOf(extractConsumer);
		this.autoOffsetReset = autoOffsetReset;
		this.enableAutoCommit = enableAutoCommit;
		this.topicThreadCount = Integer.valueOf(topicThreadCount);
		this.topicReadCount = Integer.valueOf(topicReadCount);

		_port = Integer.parseInt(kafkaPort);
		_zk_ip.clear();
		_zk_ip.addAll(kafka_ip_set);
		_groupid= groupid;
		try{
			// The setting is evaluated as an expression, converted through Double and truncated to
			// an int string; any failure falls back to the fixed default.
			this.fetchMessageMaxBytes = String.valueOf(Double.valueOf(expressionParser.evaluate(fetchMessageMaxBytes)).intValue());
		}catch(Exception e){
			log.error(e.toString(),e);
			this.fetchMessageMaxBytes = "10485760";
		}
		
		init(groupid,kafka_ip_set,Integer.parseInt(kafkaPort));	
	}

	/**
	 * 初始化消费者客户端并启动通道检查任务
	 * @param groupid
	 * @param zk_ip_list
	 * @param consumer_port
	 * @return boolean
	 */
	private synchronized boolean init(String groupid,Set<String> zk_ip_list, int consumer_port){
		try{
			// An empty host set throws into the catch below, leaving _consumer null and returning
			// false.
			if(zk_ip_list == null || zk_ip_list.size() == 0){
				throw new Exception("KafkaReader init failed,zk_ip_list is null.");
			}
			_groupid = groupid;
			_port = consumer_port;
			Set<String> iplist = new HashSet<String>();
			iplist.addAll(zk_ip_list);
			_zk_ip.clear();
			_zk_ip.addAll(iplist);
			String url = "";
			// Joins every host with the port: hosts h1 and h2 with port 100 give "h1:100,h2:100",
			// in set iteration order.
			for(String ip : zk_ip_list){
				if(url.isEmpty()){
					url = ip + ":"+consumer_port;
				} else{
					url += ","+ip+":"+consumer_port;
				}
			}

			Properties proper= new Properties();
			proper.put("zookeeper.connect", url);
			proper.put("group.id", groupid);
			proper.put("fetch.message.max.bytes", fetchMessageMaxBytes);
			// Only extract consumers pass offset reset and auto commit; other consumers keep the
			// connector's defaults.
			if(_extract_consumer){
				proper.put("auto.offset.reset", autoOffsetReset);
				proper.put("auto.commit.enable", enableAutoCommit);
			}
			
			_consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(proper));
			
			log.info("kafka 消费者客户端初始化成功.");
			log.info("启动通道检查任务...CheckConsumerTask");
			// init reruns after cleanDataPipe, but the check task is started only once per reader.
			if(!_check_task_start){
				_check_task_start = true;
				_check_task = new CheckConsumerTask("consumer-pipe-check", this);
				_check_task.setLogger(log);
				ThreadExecutor.execute(_check_task);	
				log.info("通道检查任务启动成功!!!");
			} else{
				log.warn("通道检查任务已启动!!!");
			}
			// The fresh connector has no streams yet; clearing this keeps startFetchDataThread
			// from tearing it down again.
			_msgStream = null;
			// Restarting the idle clock gives checkDataPipe a full timeout after each reconnect.
			_last_recv_data_time = DateUtils.current();

			log.info("kafka 消费者客户端初始化成功.");
			return true;
		} catch(Throwable e){
			log.error(">>>>>> KafkaReader.init() failed.",e);
			_consumer = null;
			return false;
		}
	}

	/**
	 * @param topic void
	 */
	public synchronized void addTopic(String topic){
		addTopic(topic,topicThreadCount);
	}
	
	/**
	 * @param topic
	 * @param thread_count void
	 */
	public synchronized void addTopic(String topic,int thread_count){
		if(_topic_map.containsKey(topic)){
			if(log.isDebugEnabled()){
				log.debug("KafkaReader.addTopic(): topic <"+topic+"> 已存在.");
			}
			return;
		}
		// Registering opens nothing: a topic added after the streams are open has a buffer without
		// tasks, so its first read rebuilds the connector and streams for all topics.
		_topic_map.put(topic,thread_count);
		KafkaBuffer buffer = new KafkaBuffer(10000);
		_msg_buffer.put(topic, buffer);
	}

	/**
	 * @return boolean
	 */
	private boolean openMsgStream(){
		if(_consumer==null){
			log.error("openMsgStream: 消费者客户端尚未初始化成功...");
			return false;
		}
		try { 
			_msgStream = _consumer.createMessageStreams(_topic_map);

			log.info("kafka 数据流通道成功开启,topic: "+_topic_map.keySet());

			return true;
		}catch(Exception e){
			log.error("open kafka msg stream failed.",e);
			return false;
		}
	}

	/**
	 * 为每个topic的每个数据流启动一个拉取线程
	 * void
	 */
	private void startFetchDataThread(){

		try{
			// A connector opens its streams only once, so a used one is rebuilt for every topic.
			if(_msgStream != null){
				// cleanDataPipe shuts down and nulls the connector and stops every buffer's tasks,
				// so the branch below re-runs init for a fresh connector.
				cleanDataPipe();
			}
			if(_consumer == null){
				if(log.isDebugEnabled()){
					log.debug("消费者客户端未成功初始化,现在重新开始初始化...");
				}
				if(!init(_groupid,_zk_ip,_port)){
					return;
				}
			}

			log.info("开启数据流通道...");
			if(!openMsgStream())
				return;

			// Each stream gets its own fetch task sharing the topic buffer; a topic with count 6
			// yields tasks named topic<0> through topic<5>.
			for(String topic : _msg_buffer.keySet()){
				KafkaBuffer buffer = _msg_buffer.get(topic);
				for(int i=0;i<_msgStream.get(topic).size();i++){
					String name = topic +"<"+i+">";
					FetchKafkaMessage fetch_task = new FetchKafkaMessage(name, _msgStream.get(topic).get(i),buffer, log);
					buffer.addTask(fetch_task);		
					fetch_task.start();
				}
			}
		}catch(Exception e){
			log.error("start fetch kafka data thread failed.",e);
		}
	}

	/**
	 * 从kafka消息队列中读取指定数量的数据
	 * @param topic
	 * @param read_count
	 * @return List<String>
	 */
	public synchronized List<String>  read(String topic,int read_count, String modelType){
		return read(topic,read_count,topicThreadCount,modelType);
	}

	/**
	 * 从kafka消息队列中读取指定数量的数据
	 * @param topic
	 * @param read_count
	 * @return List<String>
	 */
	public synchronized List<String>  read(String topic,int read_count, int thread_count, String modelType){
		addTopic(topic,thread_count);
		List<String> data_list = new ArrayList<String>();
		try{
			if(_msg_buffer.containsKey(topic)){
				KafkaBuffer buffer = _msg_buffer.get(topic);
				// With no fetch tasks, this call only starts fetching and returns an empty list;
				// data arrives on later calls.
				if(buffer.taskEmpty()){
					startFetchDataThread();
					return data_list;
				}
				
				// Polls without blocking and stops at the first empty poll; filtered-out messages
				// are still removed from the buffer and count toward read_count.
				for(int i=0;i<read_count;i++){
					String data = buffer.pollData();
					if(data == null){
						break;
					}
					if(!ToolsAPI.nullOrEmpty(modelType)){
						String dataStr = ToolsAPI.getJsonString(data,"MODEL_TYPE");
						if(!ToolsAPI.nullOrEmpty(dataStr)){
							// For example, a MODEL_TYPE value of "A B" splits into A and B, which
							// ToolsAPI.contains checks against modelType.
							String[] models = dataStr.split(" "); //模型类型在kafka消息里面以空格分割
							if(ToolsAPI.contains(models, modelType)){
								data_list.add(data);
							}
						}	
					}else{
						data_list.add(data);
					}
				}
				// Only a batch with at least one kept message refreshes the idle clock and, for
				// extract consumers, commits offsets.
				if(data_list.size()>0){
					_last_recv_data_time = DateUtils.current();
					if(_extract_consumer)
						commitOffset();
				}
			}else{
				log.error("topic 不存在，请先添加！===> "+topic);
			}
		}catch(Exception e){
			log.error("kafka read failed,topic: "+topic,e);
		}
		return data_list;

	}

	/**
	 * @param topic
	 * @return List<String>
	 */
	public synchronized List<String>  read(String topic){
		return read(topic,topicReadCount,"");
	}
	
	/**
	 * 接收指定类型的data
	 * @param topic
	 * @return List<String>
	 */
	public synchronized List<String>  read(String topic, String modelType){
		return read(topic,topicReadCount,modelType);
	}
	
	/**
	 * 读取指定数量的消息
	 * @param topic
	 * @param read_count
	 * @return List<String>
	 */
	public synchronized List<String>  read(String topic,int read_count){
		return read(topic,read_count,"");
	}

	/**
	 * 强制提交当前offset
	 * void
	 */
	private synchronized void commitOffset(){
		try{
			_consumer.commitOffsets();
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}

	/**
	 * 检查数据通道是否在超时时间内收到过数据
	 * @return boolean
	 */
	public synchronized boolean checkDataPipe(){
		try{
			if(_consumer == null){
				return false;
			}
			// Elapsed time is in DateUtils.current() units; a last receive at 1000 and a current
			// time of 4000 give 3000, which is under 3600, so the pipe counts as alive.
			long timeout = DateUtils.current()-_last_recv_data_time;
			int pipe_timeout = 3600;
			if(timeout < pipe_timeout){
				return true;
			}
			log.warn("上一次获取数据的时间为：{},已经连续 [{}s] 未接收到数据!"
					,_last_recv_data_time,pipe_timeout);
			return false;
		}catch(Exception e){
			log.error("消费者通道异常!!!",e);
		}
		return false;
	}

	/**
	 * void
	 */
	public synchronized void cleanDataPipe(){
		try{
			// Nulling the connector makes the next startFetchDataThread re-run init; topics and
			// buffers are kept, so the same topics reopen.
			if(_consumer != null){
				_consumer.shutdown();
				_consumer = null;
			}
			for(String topic : _msg_buffer.keySet()){
				_msg_buffer.get(topic).shutdownTask();
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}

	/**
	 * void
	 */
	public synchronized void close(){
		cleanDataPipe();
		if(_check_task != null){
			// _check_task_start stays true, so a later init on this reader does not start a new
			// check task.
			_check_task.set_stop();
		}
	}
}
