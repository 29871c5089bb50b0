package com.welmerex.psd.seer.dbhelper.kafkahelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmerex.psd.seer.dbhelper.DBHeplerFactory;
import com.welmerex.psd.seer.dbhelper.kafkahelper.bean.GroupidGener;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.KafkaReader;
import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.datasource.PropertiesCache;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriter;
import com.welmerex.psd.seer.dbhelper.kafkahelper.producer.KafkaWriterFactory;
import com.welmerex.psd.seer.dbhelper.servers.LocalServers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaTest {

	private static final String PRODUCER = "dft_dxgk_kafkaproducer";
	private static final String CONSUMER = "common_dxgk_kafkaconsumer";

	private static KafkaWriter writer;

	@BeforeAll
	static void start() throws Exception {
		LocalServers.startKafka();
		writer = DBHeplerFactory.create(PRODUCER, KafkaWriter.class);
	}

	/** Reads until count messages came back or 30 s passed. */
	private static List<String> readUntil(KafkaReader reader, String topic, String modelType, int count) throws InterruptedException {
		List<String> got = new ArrayList<String>();
		// 150 tries with a 200 ms pause each bound the wait at about 30 s; one read may return
		// several messages, so got can end up larger than count.
		for (int i = 0; i < 150 && got.size() < count; i++) {
			got.addAll(reader.read(topic, modelType));
			Thread.sleep(200);
		}
		return got;
	}

	private static String message(String id, String modelType) {
		// MODEL_TYPE sits under data, so message("a", "FK WA") gives
		// {"tablename":"ZDR_AUTH","data":{"ID":"a","MODEL_TYPE":"FK WA"}}.
		return "{\"tablename\":\"ZDR_AUTH\",\"data\":{\"ID\":\"" + id + "\",\"MODEL_TYPE\":\"" + modelType + "\"}}";
	}

	/** The keys of every record of the topic, in order. */
	private static List<String> keys(String topic, int count) {
		Properties props = new Properties();
		// No group id is set, so the consumer relies on manual assignment and commits nothing.
		props.put("bootstrap.servers", "127.0.0.1:9092");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props, new StringDeserializer(), new StringDeserializer())) {
			List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
					.map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
			consumer.assign(partitions);
			// Seeking every partition to its beginning returns all records, not only new ones.
			consumer.seekToBeginning(partitions);
			List<String> keys = new ArrayList<String>();
			// At most 20 polls of 500 ms, about 10 s.
			for (int i = 0; i < 20 && keys.size() < count; i++) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500).toMillis())) {
					keys.add(record.key());
				}
			}
			return keys;
		}
	}

	@Test
	void writtenMessagesAreReadBackAfterTheFirstReadStartsFetching() throws Exception {
		String topic = "t_write_read";
		KafkaReader reader = DBHeplerFactory.createKafkaReader(CONSUMER, "g_write_read");
		// The first read starts fetching for the topic and returns nothing yet; tests make this
		// read before writing so the written messages are fetched.
		assertTrue(reader.read(topic).isEmpty());
		for (int i = 0; i < 3; i++) {
			// write returns true when the record is accepted and false when it is refused.
			assertTrue(writer.write(topic, message("m" + i, "FK")));
		}
		List<String> got = readUntil(reader, topic, "", 3);
		// Exactly 3, since nothing else was written to this topic for the group.
		assertEquals(3, got.size());
		assertTrue(got.contains(message("m2", "FK")));

		assertTrue(writer.write(topic, message("m3", "FK")));
		assertTrue(writer.write(topic, message("m4", "FK")));
		// The pause lets the background fetch take in both new messages.
		Thread.sleep(2000);
		// read(topic, 1) caps the batch, so only one of the two waiting messages comes back.
		assertEquals(1, reader.read(topic, 1).size());
		reader.close();
	}

	@Test
	void aSecondTopicIsFetchedBesideTheFirst() throws Exception {
		KafkaReader reader = DBHeplerFactory.createKafkaReader(CONSUMER, "g_two_topics");
		reader.read("t_first");
		writer.write("t_first", message("one", "FK"));
		assertEquals(1, readUntil(reader, "t_first", "", 1).size());
		// The first read of a second topic starts fetching it without stopping the first topic's
		// fetch.
		assertTrue(reader.read("t_second").isEmpty());
		writer.write("t_second", message("two", "FK"));
		writer.write("t_first", message("three", "FK"));
		// Each topic returns only its own messages, in whatever order the writes to the two topics
		// happened.
		assertEquals(List.of(message("two", "FK")), readUntil(reader, "t_second", "", 1));
		assertEquals(List.of(message("three", "FK")), readUntil(reader, "t_first", "", 1));
		reader.close();
	}

	@Test
	void readByModelTypeKeepsOnlyMessagesWhoseModelTypeHoldsIt() throws Exception {
		String topic = "t_model_type";
		KafkaReader reader = DBHeplerFactory.createKafkaReader(CONSUMER, "g_model_type");
		// Starts fetching with the model-type filter WA.
		reader.read(topic, "WA");
		writer.write(topic, message("a", "FK WA"));
		writer.write(topic, message("b", "ZZ"));
		writer.write(topic, message("c", "WAX"));
		writer.write(topic, message("d", "WA"));
		// Only a and d pass: WAX is dropped though it contains WA, while FK WA passes, so matching
		// is on whole space-separated parts, not substrings.
		List<String> got = readUntil(reader, topic, "WA", 2);
		// The pause and extra read show that no late message such as b or c arrives.
		Thread.sleep(1000);
		got.addAll(reader.read(topic, "WA"));
		assertEquals(List.of(message("a", "FK WA"), message("d", "WA")), got);
		reader.close();
	}

	@Test
	void readOffsetsAreCommittedForTheGroup() throws Exception {
		String topic = "t_commit";
		// The first reader consumes old and closes, which must leave the group's committed offset
		// after old.
		KafkaReader first = DBHeplerFactory.createKafkaReader(CONSUMER, "g_commit");
		first.read(topic);
		writer.write(topic, message("old", "FK"));
		assertEquals(1, readUntil(first, topic, "", 1).size());
		first.close();

		// The second reader is built directly from the cached consumer properties, under the same
		// group id.
		KafkaReader second = new KafkaReader(PropertiesCache.getDataSourceCfg(CONSUMER), "g_commit");
		second.read(topic);
		writer.write(topic, message("new", "FK"));
		List<String> got = readUntil(second, topic, "", 1);
		Thread.sleep(1000);
		got.addAll(second.read(topic));
		// Only new comes back, so old was committed for g_commit and not read again.
		assertEquals(List.of(message("new", "FK")), got);
		second.close();
	}

	@Test
	void writeWithGroupidRotatesThePerTopicKey() {
		String topic = "t_rotate";
		// A write without a group id sends its record with a null key.
		assertTrue(writer.write(topic, message("plain", "FK")));
		for (int i = 0; i < 14; i++) {
			assertTrue(writer.write(topic, "g", message("k" + i, "FK")));
		}
		// Expected keys in order: null for the plain write, then 1 to 12, 12 again and 1 for the
		// 14 writes with group id g.
		List<String> expected = new ArrayList<String>();
		expected.add(null);
		for (int k = 1; k <= 12; k++) {
			expected.add(String.valueOf(k));
		}
		expected.add("12");
		expected.add("1");
		assertEquals(expected, keys(topic, 15));
	}

	/** A record the broker refuses fails the write, and the producer it failed on is closed. */
	@Test
	void aRefusedRecordFailsTheWrite() {
		long producers = producerThreads();
		// A value of 2 * 1024 * 1024 = 2097152 bytes is refused and the write gives false, while
		// the small write after it still succeeds.
		assertFalse(writer.write("t_refused", "x".repeat(2 * 1024 * 1024)));
		assertTrue(writer.write("t_refused", "small"));
		// An equal count of network threads before and after shows no extra producer thread left
		// running.
		assertEquals(producers, producerThreads());
	}

	private static long producerThreads() {
		// Counts live threads by the name prefix of the Kafka producer's network thread.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-producer-network-thread")).count();
	}

	@Test
	void sendHelpersUseTheRegisteredWritersAndTheGener() {
		GroupidGener gener = new GroupidGener(3);
		// A size of 3 gives 0, 1, 2 and wraps back to 0.
		assertEquals(List.of("0", "1", "2", "0"), List.of(gener.getNextGroupid(), gener.getNextGroupid(), gener.getNextGroupid(), gener.getNextGroupid()));
		// A size of 0 still yields ids: after six calls the seventh is 0.
		GroupidGener fallback = new GroupidGener(0);
		for (int i = 0; i < 6; i++) {
			fallback.getNextGroupid();
		}
		assertEquals("0", fallback.getNextGroupid());

		// gener has already given 0, 1, 2 and 0, so this send takes key 1.
		assertTrue(KafkaWriterFactory.send(PRODUCER, "t_send", "one", gener));
		// An unknown writer name makes send return false.
		assertFalse(KafkaWriterFactory.send("no_such_kafka", "t_send", "two", gener));
		assertTrue(KafkaWriterFactory.sendToAll("t_send", "three", gener));
		// The expected second key of 2 means the failed send drew nothing from gener before
		// sendToAll took its key.
		assertEquals(List.of("1", "2"), keys("t_send", 2));

		// The live writer pool is emptied so that sendToAll has nothing to send to.
		Map<String, KafkaWriter> pool = com.welmerex.psd.seer.dbhelper.kafkahelper.producer.config.PropertiesCache.getKafkaWriterPool();
		Map<String, KafkaWriter> saved = new HashMap<String, KafkaWriter>(pool);
		pool.clear();
		try {
			// With no registered writers, sendToAll returns false.
			assertFalse(KafkaWriterFactory.sendToAll("t_send", "four", gener));
		} finally {
			// Restoring in finally keeps the writers available to later tests even when the
			// assertion fails.
			pool.putAll(saved);
		}
	}

	@Test
	void cleanedPipeFailsTheCheckAndIsRebuiltByTheNextRead() throws Exception {
		String topic = "t_pipe";
		KafkaReader reader = DBHeplerFactory.createKafkaReader(CONSUMER, "g_pipe");
		reader.read(topic);
		writer.write(topic, message("before", "FK"));
		assertEquals(1, readUntil(reader, topic, "", 1).size());
		// checkDataPipe is true once a read has started fetching.
		assertTrue(reader.checkDataPipe());

		// cleanDataPipe drops the fetch, so the check fails; the next read returns nothing but
		// rebuilds the pipe, and the check passes again.
		reader.cleanDataPipe();
		assertFalse(reader.checkDataPipe());
		assertTrue(reader.read(topic).isEmpty());
		assertTrue(reader.checkDataPipe());
		writer.write(topic, message("after", "FK"));
		// Only after comes back, so before, already read, is not delivered again once the pipe is
		// rebuilt.
		assertEquals(List.of(message("after", "FK")), readUntil(reader, topic, "", 1));

		reader.close();
		// A closed reader also reports no pipe.
		assertFalse(reader.checkDataPipe());
	}

	@Test
	void unknownKafkaNamesGiveNull() {
		// An unknown data source name gives null from both the writer and the reader paths instead
		// of an exception.
		assertNull(DBHeplerFactory.create("no_such_kafka", KafkaWriter.class));
		assertNull(DBHeplerFactory.createKafkaReader("no_such_kafka", "g"));
	}
}
