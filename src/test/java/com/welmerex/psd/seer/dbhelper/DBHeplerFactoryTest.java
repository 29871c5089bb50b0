/*
 * Checks the DBHeplerFactory facade as callers see it: the Spring Boot context starts, JDBC
 * handles are the JDBC factory's own, unsupported types and throwing factories end in null, and
 * the data-change message buffer passes a message between threads.
 */
package com.welmerex.psd.seer.dbhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gdk.jdbc.DBFactory;
import com.gdk.jdbc.JdbcHandler;
import com.welmerex.psd.seer.dbhelper.kafkahelper.bean.KafkaMsg;
import com.welmerex.psd.seer.dbhelper.kafkahelper.constants.BufferConsts;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriter;
import com.welmerex.psd.seer.dbhelper.redishelper.handler.RedisHandler;
import com.welmerex.psd.seer.dbhelper.test.DBHelperApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class DBHeplerFactoryTest {

	@Test
	void springBootContextStartsWithTheApplicationClass() {
		// try-with-resources closes the context so it does not stay active after the test.
		try (ConfigurableApplicationContext context = SpringApplication.run(DBHelperApplication.class)) {
			assertTrue(context.isActive());
			assertNotNull(context.getBean(DBHelperApplication.class));
		}
	}

	@Test
	void jdbcHandlersComeFromTheJdbcFactory() {
		JdbcHandler handler = DBHeplerFactory.create("orders_db", JdbcHandler.class);
		// assertSame requires the very instance DBFactory returns, so the facade must delegate
		// rather than wrap.
		assertSame(DBFactory.create("orders_db"), handler);
	}

	@Test
	void otherTypesAndFailingFactoriesGiveNull() {
		// A type the facade has no factory for gives null even with a valid name.
		assertNull(DBHeplerFactory.create("dft_redis", String.class));
		assertNull(DBHeplerFactory.create("dft_redis", Object.class));
		// the factories throw on a null name
		assertNull(DBHeplerFactory.create(null, KafkaWriter.class));
		assertNull(DBHeplerFactory.create(null, RedisHandler.class));
		// The reader path turns the same failure into null as well.
		assertNull(DBHeplerFactory.createKafkaReader(null, "g"));
	}

	@Test
	void dataChangeBufferHandsMessagesToAnotherThreadAndIgnoresNull() throws Exception {
		KafkaMsg msg = KafkaMsg.builder().kafka_name("dft_dxgk_kafkaproducer").topic_name("ZDR_DATACHANGE_V2.0").msg("{}").build();
		Thread producer = new Thread(() -> {
			// The null goes in first, yet the first value taken must be msg, so a null put never
			// reaches take.
			BufferConsts.DATACHANGE_MSG_BUFFER.put(null);
			BufferConsts.DATACHANGE_MSG_BUFFER.put(msg);
		});
		producer.start();
		KafkaMsg taken = BufferConsts.DATACHANGE_MSG_BUFFER.take();
		// Joining after take makes sure both puts have run before the comparison.
		producer.join();
		// Equality with a freshly built KafkaMsg relies on KafkaMsg comparing by value, with
		// constructor order name, topic, message.
		assertEquals(new KafkaMsg("dft_dxgk_kafkaproducer", "ZDR_DATACHANGE_V2.0", "{}"), taken);
	}
}
