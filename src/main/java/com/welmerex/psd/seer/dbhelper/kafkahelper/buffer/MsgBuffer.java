/*
 * Wraps a bounded blocking queue where both take and put wait; an interruption is logged instead
 * of thrown, so take then returns null and put drops its item.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.buffer;

import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgBuffer<T> {
	private static final Logger log = LoggerFactory.getLogger(MsgBuffer.class);

	private ArrayBlockingQueue<T> _data_buffer = null;

	public MsgBuffer(int size){
		_data_buffer = new ArrayBlockingQueue<T>(size);
	}

	/**
	 * 阻塞获取一条数据，被中断时返回null
	 * @return T
	 */
	public T take(){
		try {
			return _data_buffer.take();
		} catch (InterruptedException e) {
			log.error(e.getMessage(),e);
		}
		return null;
	}
	/**
	 * 阻塞放入一条数据，null会被忽略
	 * @param t void
	 */
	public void put(T t){
		// Nulls are screened out here because ArrayBlockingQueue.put rejects null elements.
		if(t == null){
			log.error("please put a not null t");
			return ;
		}
		try {
			_data_buffer.put(t);
		} catch (InterruptedException e) {
			log.error(e.getMessage(),e);
		}
	}
}
