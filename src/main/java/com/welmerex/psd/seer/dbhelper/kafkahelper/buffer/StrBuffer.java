/*
 * Bounded string queue with a blocking put and a non-blocking poll: producers wait when it is
 * full, while readers get null when it is empty.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.buffer;

import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrBuffer {
	private static final Logger log = LoggerFactory.getLogger(StrBuffer.class);

	private ArrayBlockingQueue<String> _data_buffer = null;

	public StrBuffer(int size){
		_data_buffer = new ArrayBlockingQueue<String>(size);
	}

	/**
	 * 阻塞放入一条数据
	 * @param data void
	 */
	public void putData(String data){
		try {
			_data_buffer.put(data);
		} catch (InterruptedException e) {
			log.error(e.getMessage());
			// Re-sets the interrupt flag that the exception cleared; the string is not stored.
			Thread.currentThread().interrupt();
		}
	}
	
	public String pollData(){
		return _data_buffer.poll();
	}
	
	/**
	 * @return int
	 */
	public int getDataSize(){
		return _data_buffer.size();
	}
}
