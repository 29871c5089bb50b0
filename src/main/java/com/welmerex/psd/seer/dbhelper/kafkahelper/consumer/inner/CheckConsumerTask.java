/*
 * Runs as a background thread that repeatedly pauses through ToolsAPI.doSleep(60) and asks the
 * KafkaReader whether its consumer data pipe is healthy. When the check fails it calls
 * cleanDataPipe, and a set_stop call from another thread ends the loop.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.inner;

import com.welmerex.psd.seer.common.thread.BaseThread;
import com.welmerex.psd.seer.common.utils.ToolsAPI;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReader;

/**
 * 后台检查client是否正常处理数据,若不正常,需要强制重启处理连接.
 */
public class CheckConsumerTask extends BaseThread {
    /**
     * Volatile so that a set_stop call from another thread is seen by the loop in process.
     */
    private volatile boolean _stop = false;
    public void set_stop() {
        _stop = true;
    }

    private KafkaReader _handle = null;
    public CheckConsumerTask(String task_name,KafkaReader reader) {
        super(task_name);
        _handle          = reader;
    }

    @Override
    protected boolean init() {
        return true;
    }

    @Override
    protected void process() {
        // The flag is read once per round, after the sleep and the check, so a stop request takes
        // effect only when the current round finishes.
        while(!_stop) {
            ToolsAPI.doSleep(60);
            logInfo("开始检查消费者通道...");
            if(!_handle.checkDataPipe()) {
                logError("消费者通道异常!开始清理通道...");
                _handle.cleanDataPipe();
            }
            else {
                logInfo("消费者通道正常!");
            }
        }
    }

}
