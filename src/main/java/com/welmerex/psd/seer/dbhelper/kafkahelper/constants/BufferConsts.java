/*
 * Holds one static KafkaMsg buffer of capacity 1024, shared by all code that references it.
 */
package com.welmerex.psd.seer.dbhelper.kafkahelper.constants;

import com.welmerex.psd.seer.dbhelper.kafkahelper.bean.KafkaMsg;
import com.welmerex.psd.seer.dbhelper.kafkahelper.buffer.MsgBuffer;

public class BufferConsts {
	public final static MsgBuffer<KafkaMsg> DATACHANGE_MSG_BUFFER = new MsgBuffer<KafkaMsg>(1024);
}
