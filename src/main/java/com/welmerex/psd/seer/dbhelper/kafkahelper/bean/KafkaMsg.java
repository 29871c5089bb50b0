package com.welmerex.psd.seer.dbhelper.kafkahelper.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发送到kafka的消息
 * 
 * */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KafkaMsg {

	/**
	 * kafka 名称
	 * */
	private String kafka_name ;
	
	/**
	 * topic 名称
	 * */
	private String topic_name ;
	
	/**
	 * 消息内容
	 * */
	private String msg ;
	
	
}
