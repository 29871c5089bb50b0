package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {

	private static List<Properties> consumers;
	private static List<Properties> redis;

	@BeforeAll
	static void load() {
		consumers = new Config("config-test.xml").getDatasources();
		redis = new com.welmerex.psd.seer.dbhelper.redishelper.config.Config("config-test.xml").getDatasources();
	}

	private static List<String> names(List<Properties> list) {
		return list.stream().map(p -> p.getProperty("name")).collect(Collectors.toList());
	}

	@Test
	void entriesMergeDefaultsThenConstantsThenTheirOwnValues() {
		Properties a = consumers.get(0);
		assertEquals("zk-host", a.getProperty("host"));
		assertEquals("4", a.getProperty("default.topic.thread.count"));
		assertEquals("3000", a.getProperty("default.topic.read.count"));
		Properties b = consumers.get(1);
		assertEquals("other-host", b.getProperty("host"));
		assertEquals("2", b.getProperty("default.topic.thread.count"));

		Properties r = redis.get(0);
		assertEquals("zk-host", r.getProperty("host"));
		assertEquals("20", r.getProperty("maxidle"));
		assertEquals("64", r.getProperty("maxtotal"));
	}

	@Test
	void includedFilesAddTheirEntriesAfterTheFilesOwnWithoutItsConstants() {
		// The include lists a missing file, then this one after a space. TEST_A of the included
		// file repeats Test_A (same host and port, name without case) and is linked to it rather
		// than added.
		assertEquals(List.of("Test_A", "test_b", "test_c"), names(consumers));
		assertEquals("6", consumers.get(2).getProperty("default.topic.thread.count"));
		// each kind keeps its own record of loaded files, so the redis Config read the same files
		assertEquals(List.of("test_redis", "test_redis_inc"), names(redis));
		assertEquals("inc-host", redis.get(1).getProperty("host"));
	}

	@Test
	void aRepeatedNameWithAnotherAddressIsRejected() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Config("config-test-repeated.xml"));
		assertEquals("DataSource named [REPEATED] is exist!", e.getMessage());
	}
}
