/*
 * Adds to the string buffer inherited from StrBuffer a list of the FetchKafkaMessage threads that
 * feed it. Threads can deregister themselves on failure, and the owner can check whether any are
 * left or stop all of them at once.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner;

import com.welmerex.psd.seer.dbhelper.kafkahelper.buffer.StrBuffer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者<->监听程序之间的缓存池.
 */
public class KafkaBuffer extends StrBuffer {

    private static final Logger log                = LoggerFactory.getLogger(KafkaBuffer.class);
	private List<FetchKafkaMessage>       _active_task_list = new ArrayList<FetchKafkaMessage>();

    public KafkaBuffer(int size) {
        super(size);
    }

    public void addTask(FetchKafkaMessage task) {
        _active_task_list.add(task);
    }

    /**
     * Stops the task before removing it, so the task leaves its read loop once it has handled its
     * current message.
     */
    public void removeTask(FetchKafkaMessage task) {
        task.set_stop();
        _active_task_list.remove(task);
    }

    public boolean taskEmpty() {
        return _active_task_list.isEmpty();
    }

    /**
     * Only signals each task through set_stop and empties the list; it does not wait for the
     * threads, so a task blocked in its iterator can still put one more message into the buffer.
     */
    public void shutdownTask() {
        try {
            if (_active_task_list.size() == 0) {
                return;
            }
            for (FetchKafkaMessage task : _active_task_list) {
                task.set_stop();
            }
            _active_task_list.clear();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}
