/*
 * Reads messages from one Kafka stream on its own thread, decodes each payload as UTF-8 text and
 * hands it to the shared KafkaBuffer through putData. The loop ends when set_stop is called or the
 * stream has no more messages. If reading throws, the thread removes itself from the buffer's task
 * list, which also sets its stop flag.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;

import org.slf4j.Logger;

/**
 * 后台线程监听消息获取程序,接收到消息后将消息塞入缓存池,当获取消息报异常时需要终结线程,并从缓存池中删除该任务.
 */
public class FetchKafkaMessage extends Thread {

    private volatile boolean              _stop     = false;

    private Logger logger = null;

    private String                        _log_flag = "";

    private KafkaBuffer                   _buffer   = null;

    private KafkaStream<byte[], byte[]>   _stream   = null;

    public FetchKafkaMessage(String name, KafkaStream<byte[], byte[]> stream, KafkaBuffer buffer,
                             Logger log) {
        _buffer = buffer;
        _stream = stream;
        _log_flag = "[Task-FetchKafkaMessage-" + name + "] -- ";
        logger = log;
    }

    @Override
    public void run() {
        logger.info("kafka消息获取任务开始启动...");
        try {
            ConsumerIterator<byte[], byte[]> iterator = _stream.iterator();
            // hasNext on a Kafka consumer iterator can block until a message arrives, so a stop
            // request may not be noticed until the next message comes in or the iterator throws.
            while (!_stop && iterator.hasNext()) {
                String strdata = new String(iterator.next().message(), "UTF-8");
                if (logger.isDebugEnabled()) {
                    logger.debug(_log_flag + ">>>>>> 接收到数据: ***" + strdata + "***");
                }
                _buffer.putData(strdata);
            }
        } catch (Exception e) {
            logger.error(
                _log_flag + "获取消息失败,即将重置任务!!!", e);
            // Only this failure path deregisters the task; a thread that ends through set_stop or
            // an exhausted stream stays in the buffer's list.
            _buffer.removeTask(this);
        }
    }

    public void set_stop() {
        _stop = true;
    }

}
