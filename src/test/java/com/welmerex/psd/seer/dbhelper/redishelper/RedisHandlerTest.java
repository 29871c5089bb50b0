/*
 * Tests run in a fixed lifecycle: before all tests the server is started, the shared handler is
 * built from the dft_redis entry, and one Jedis connection is borrowed from that handler's pool
 * and held until after all tests. Before each test the key prefix is built from the method name,
 * and after each test every key matching it is deleted through the raw connection. Most tests
 * write through the handler and check through raw, or set up with raw and check the handler's
 * answers, including the values it returns when the server reports an error.
 */
package com.welmerex.psd.seer.dbhelper.redishelper;

import static org.junit.jupiter.api.Assertions.*;

import com.welmerex.psd.seer.dbhelper.DBHeplerFactory;
import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSource;
import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSourceCache;
import com.welmerex.psd.seer.dbhelper.redishelper.datasource.DataSourceMananger;
import com.welmerex.psd.seer.dbhelper.redishelper.handler.RedisHandler;
import com.welmerex.psd.seer.dbhelper.servers.LocalServers;

import java.util.*;

import org.junit.jupiter.api.*;

import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.SortingParams;

/**
 * Runs RedisHandler against the redis-server of the dft_redis entry. Each test writes only keys
 * under its own prefix and deletes them afterwards; raw, a connection of the same pool, reads
 * back what the server holds.
 */
class RedisHandlerTest {

	/**
	 * One handler and one raw connection shared by every test in the class.
	 */
	private static RedisHandler redis;
	private static Jedis raw;
	/**
	 * Key prefix of the running test, reset before each test.
	 */
	private String p;

	@BeforeAll
	static void startServer() throws Exception {
		LocalServers.startRedis();
		// A null result would mean the factory found no dft_redis entry; the assertion stops the
		// class there.
		redis = DBHeplerFactory.create("dft_redis", RedisHandler.class);
		assertNotNull(redis);
		// Borrowed once and held until closeRaw, so one pool connection stays in use for the whole
		// class.
		raw = redis.getPool().getResource();
	}

	@AfterAll
	static void closeRaw() {
		// raw stays null if startup failed before the connection was borrowed.
		if (raw != null) raw.close();
	}

	@BeforeEach
	void prefix(TestInfo info) {
		// For the test method keys this gives "rht:keys:", so no two tests share key names.
		p = "rht:" + info.getTestMethod().get().getName() + ":";
	}

	@AfterEach
	void cleanUp() {
		Set<String> left = raw.keys(p + "*");
		// Redis rejects DEL with no keys, hence the emptiness check.
		if (!left.isEmpty()) raw.del(left.toArray(new String[0]));
	}

	/**
	 * Set.equals ignores order; copying the ordered sets Jedis returns into a list lets assertions
	 * check the server's order too.
	 */
	private static List<String> list(Collection<String> c) {
		return new ArrayList<>(c);
	}

	@Test
	void keys() {
		String a = p + "a", b = p + "b", c = p + "c";
		raw.set(a, "1");
		assertEquals(1, redis.expired(a, 100));
		// A range rather than an exact value, since a second may pass between setting and reading
		// the TTL.
		assertTrue(raw.ttl(a) > 90 && raw.ttl(a) <= 100);
		assertEquals(1, redis.persist(a));
		// TTL reports -1 for a key without expiry and -2 for a key that does not exist.
		assertEquals(-1, redis.ttl(a));
		assertEquals(0, redis.persist(a));
		assertEquals(0, redis.expired(p + "none", 100));
		assertEquals(-2, redis.ttl(p + "none"));

		redis.expire(a, -5); // dropped before reaching the server
		assertEquals(-1, raw.ttl(a));
		redis.expire(a); // the 60000 s default
		assertTrue(raw.ttl(a) > 59990 && raw.ttl(a) <= 60000);
		// Absolute Unix time in seconds, now plus 200, so the remaining TTL falls between 190 and
		// 200.
		assertEquals(1, redis.expireAt(a, System.currentTimeMillis() / 1000 + 200));
		assertTrue(redis.ttl(a) > 190 && redis.ttl(a) <= 200);
		redis.expire(a, 0); // zero still sent: the key goes at once
		assertFalse(raw.exists(a));

		raw.set(a, "A");
		raw.set(b, "B");
		assertEquals("OK", redis.rename(a, b)); // overwrites b
		assertFalse(raw.exists(a));
		assertEquals("A", raw.get(b));
		raw.set(c, "C");
		// renamenx refuses because c exists, returning 0 and leaving c untouched; renaming to the
		// now free a succeeds.
		assertEquals(0, redis.renamenx(b, c));
		assertEquals("C", raw.get(c));
		assertEquals(1, redis.renamenx(b, a));
		assertEquals("A", raw.get(a));

		assertTrue(redis.exists(a));
		assertFalse(redis.exists(b));
		assertEquals("string", redis.type(a));
		assertEquals("none", redis.type(b));
		raw.rpush(p + "list", "3", "10", "2");
		assertEquals("list", redis.type(p + "list"));
		// b was renamed away, so the glob [abc] matches only a and c.
		assertEquals(Set.of(a, c), redis.Keys(p + "[abc]"));
		// The default sort is numeric: 2, 3, 10, not the string order 10, 2, 3.
		assertEquals(List.of("2", "3", "10"), redis.sort(p + "list"));
		raw.sadd(p + "set", "pear", "apple", "fig");
		// alpha().desc() sorts as strings, descending: pear, fig, apple.
		assertEquals(List.of("pear", "fig", "apple"), redis.sort(p + "set", new SortingParams().alpha().desc()));

		// DEL counts only keys that existed: a and c, not the missing one.
		assertEquals(2, redis.del(a, c, p + "none"));
		assertEquals(1, redis.del((p + "list").getBytes()));
		assertEquals(Set.of(p + "set"), raw.keys(p + "*"));
	}

	@Test
	void strings() {
		String k = p + "k", n = p + "n";
		assertEquals("OK", redis.set(k, "héllo"));
		assertEquals("héllo", raw.get(k));
		assertEquals("héllo", redis.get(k));
		// é takes two bytes, so h, é, l, l, o gives 1 + 2 + 1 + 1 + 1 = 6.
		assertEquals(6, redis.strlen(k)); // UTF-8 bytes
		assertEquals(0, redis.strlen(p + "none"));
		assertNull(redis.get(p + "none"));
		// Binary value with a zero byte and 0xff, round-tripped through the byte[] overloads.
		byte[] bin = { 0, (byte) 0xff, 7 };
		assertEquals("OK", redis.set(p + "bin", bin));
		assertArrayEquals(bin, redis.get((p + "bin").getBytes()));
		assertNull(redis.get((p + "none").getBytes()));

		assertEquals("OK", redis.setEx(n, 100, "v"));
		assertEquals("v", raw.get(n));
		assertTrue(raw.ttl(n) > 90 && raw.ttl(n) <= 100);
		assertEquals(0, redis.setnx(n, "w"));
		assertEquals("v", raw.get(n));
		assertEquals(1, redis.setnx(p + "nx", "w"));
		assertEquals("w", raw.get(p + "nx"));

		raw.set(k, "hello");
		// APPEND returns the new length, 5 + 3 = 8; on a missing key it creates the value, giving
		// 3.
		assertEquals(8, redis.append(k, "!!!"));
		assertEquals("hello!!!", raw.get(k));
		assertEquals(3, redis.append(p + "app", "abc"));
		// GETRANGE bounds are inclusive, and -1 means the last character.
		assertEquals("ell", redis.getrange(k, 1, 3));
		assertEquals("hello!!!", redis.getrange(k, 0, -1));

		// A missing counter starts at 0: 0 + 5 = 5, then 5 - 7 = -2, stored as the string "-2".
		assertEquals(5, redis.incrBy(p + "cnt", 5));
		assertEquals(-2, redis.decrBy(p + "cnt", 7));
		assertEquals("-2", raw.get(p + "cnt"));

		assertEquals("-2", redis.getSet(p + "cnt", "x"));
		assertEquals("x", raw.get(p + "cnt"));
		// getSet returns the old value, null when the key did not exist, and still stores the new
		// one.
		assertNull(redis.getSet(p + "gs", "first"));
		assertEquals("first", raw.get(p + "gs"));

		assertEquals("OK", redis.mset(p + "m1", "1", p + "m2", "2"));
		assertEquals(Arrays.asList("1", null, "2"), redis.mget(p + "m1", p + "none", p + "m2"));

		raw.set(p + "r", "xyz");
		// Writing at offset 5 of the three-byte "xyz" pads two zero bytes, so the length becomes 5
		// + 2 = 7.
		assertEquals(7, redis.setRange(p + "r", 5, "ab"));
		assertEquals("xyz\0\0ab", raw.get(p + "r"));
	}

	@Test
	void hashes() {
		String h = p + "h";
		// HSET returns 1 for a new field and 0 when it overwrites an existing one.
		assertEquals(1, redis.hset(h, "f1", "v1"));
		assertEquals(0, redis.hset(h, "f1", "v1b"));
		assertEquals("v1b", raw.hget(h, "f1"));
		assertEquals("OK", redis.hmset(h, Map.of("f2", "v2", "n", "10")));
		assertEquals(Map.of("f1", "v1b", "f2", "v2", "n", "10"), raw.hgetAll(h));
		assertEquals(Map.of("f1", "v1b", "f2", "v2", "n", "10"), redis.hgetAll(h));
		assertEquals("v2", redis.hget(h, "f2"));
		assertNull(redis.hget(h, "none"));
		assertNull(redis.hget(p + "none", "f1"));
		assertEquals(Set.of("f1", "f2", "n"), redis.hkeys(h));
		// Compared as a set because the order of hash values is not fixed.
		assertEquals(Set.of("v1b", "v2", "10"), new HashSet<>(redis.hvals(h)));
		assertEquals(3, redis.hlen(h));
		assertTrue(redis.hexists(h, "f2"));
		assertFalse(redis.hexists(h, "none"));
		assertEquals(Arrays.asList("v2", null, "v1b"), redis.hmget(h, "f2", "none", "f1"));

		// 10 + 5 = 15; a missing field starts at 0, so adding -3 gives -3.
		assertEquals(15, redis.hincrby(h, "n", 5));
		assertEquals(-3, redis.hincrby(h, "fresh", -3));
		assertEquals("15", raw.hget(h, "n"));

		assertEquals(0, redis.hsetnx(h, "f1", "other"));
		assertEquals("v1b", raw.hget(h, "f1"));
		assertEquals(1, redis.hsetnx(h, "f3", "v3"));
		assertEquals("v3", raw.hget(h, "f3"));

		byte[] bin = { 1, (byte) 0x80 };
		assertEquals(1, redis.hset(h, "bin", bin));
		assertArrayEquals(bin, redis.hget(h.getBytes(), "bin".getBytes()));

		assertEquals(1, redis.hdel(h, "f1"));
		assertEquals(0, redis.hdel(h, "f1"));
		assertFalse(raw.hexists(h, "f1"));
		assertTrue(raw.exists(h));
		// the one-argument hdel deletes the whole key, of any type
		assertEquals(1, redis.hdel(h));
		assertFalse(raw.exists(h));
		raw.set(p + "s", "v");
		// A plain string key is removed the same way.
		assertEquals(1, redis.hdel(p + "s"));
		assertFalse(raw.exists(p + "s"));
	}

	@Test
	void lists() {
		String l = p + "l";
		assertEquals(1, redis.rpush(l, "a"));
		assertEquals(2, redis.rpush(l.getBytes(), "b".getBytes()));
		// LPUSH puts z at the head, before a and b.
		assertEquals(3, redis.lpush(l, "z"));
		assertEquals(List.of("z", "a", "b"), redis.lrange(l, 0, -1));
		assertEquals(3, redis.llen(l));
		assertEquals(0, redis.llen(p + "none"));
		assertEquals("a", redis.lindex(l, 1));
		assertEquals("b", redis.lindex(l, -1));
		assertNull(redis.lindex(l, 9));

		assertEquals("OK", redis.lset(l, 1, "A"));
		// Inserting m before A gives 4 elements and n after A gives 5; a missing pivot returns -1
		// and a missing key returns 0.
		assertEquals(4, redis.linsert(l, LIST_POSITION.BEFORE, "A", "m"));
		assertEquals(5, redis.linsert(l, LIST_POSITION.AFTER, "A", "n"));
		assertEquals(-1, redis.linsert(l, LIST_POSITION.AFTER, "none", "x"));
		assertEquals(0, redis.linsert(p + "none", LIST_POSITION.AFTER, "A", "x"));
		assertEquals(List.of("z", "m", "A", "n", "b"), raw.lrange(l, 0, -1));
		assertEquals(List.of("z", "m"), redis.lrange(l, 0, 1));

		assertEquals("z", redis.lpop(l));
		assertEquals("b", redis.rpop(l));
		assertNull(redis.rpop(p + "none"));
		assertNull(redis.lpop(p + "none"));
		assertEquals(List.of("m", "A", "n"), raw.lrange(l, 0, -1));

		String r = p + "r";
		raw.rpush(r, "x", "y", "x", "x");
		// A count of 2 removes the first two "x" from the head: x, y, x, x becomes y, x.
		assertEquals(2, redis.lrem(r, 2, "x"));
		assertEquals(List.of("y", "x"), raw.lrange(r, 0, -1));

		// Dropping index 0 turns m, A, n into A, n.
		assertEquals("OK", redis.ltrim(l, 1, -1));
		assertEquals(List.of("A", "n"), raw.lrange(l, 0, -1));
		assertEquals("OK", redis.ltrim(l, 5, 10)); // start past the end empties the list
		assertFalse(raw.exists(l));
	}

	@Test
	void sets() {
		String a = p + "a", b = p + "b", d = p + "d";
		assertEquals(1, redis.sadd(a, "1"));
		// Adding an existing member returns 0.
		assertEquals(0, redis.sadd(a, "1"));
		redis.sadd(a, "2");
		redis.sadd(a, "3");
		assertEquals(1, redis.sadd(b.getBytes(), "3".getBytes()));
		redis.sadd(b, "4");
		assertEquals(Set.of("1", "2", "3"), redis.smembers(a));
		assertEquals(3, redis.scard(a));
		assertEquals(0, redis.scard(p + "none"));
		assertTrue(redis.sismember(a, "2"));
		assertFalse(redis.sismember(a, "4"));

		// With a = {1, 2, 3} and b = {3, 4}, the difference is {1, 2} and the intersection is {3}.
		assertEquals(Set.of("1", "2"), redis.sdiff(a, b));
		assertEquals(Set.of("3"), redis.sinter(a, b));
		raw.sadd(d, "old");
		// The store variants overwrite the destination: "old" is gone and d holds the 4 union
		// members.
		assertEquals(4, redis.sunionstore(d, a, b));
		assertEquals(Set.of("1", "2", "3", "4"), raw.smembers(d));
		assertEquals(2, redis.sdiffstore(d, a, b));
		assertEquals(Set.of("1", "2"), raw.smembers(d));
		assertEquals(1, redis.sinterstore(d, a, b));
		assertEquals(Set.of("3"), raw.smembers(d));

		assertEquals(1, redis.smove(a, b, "1"));
		// "1" has already left a, so the second move returns 0.
		assertEquals(0, redis.smove(a, b, "1"));
		assertEquals(Set.of("2", "3"), raw.smembers(a));
		assertEquals(Set.of("1", "3", "4"), raw.smembers(b));

		assertEquals(1, redis.srem(a, "2"));
		assertEquals(0, redis.srem(a, "2"));
		assertEquals(1, redis.smembers(a.getBytes()).size());
		// Only "3" is left, so SPOP is deterministic here; the emptied set's key disappears and a
		// further pop gives null.
		assertEquals("3", redis.spop(a));
		assertFalse(raw.exists(a));
		assertNull(redis.spop(a));
	}

	@Test
	void sortedSets() {
		String z = p + "z";
		assertEquals(1, redis.zadd(z, 1, "a"));
		redis.zadd(z, 2, "b");
		redis.zadd(z, 3, "c");
		redis.zadd(z, 9, "d");
		// d's score drops from 9 to 4, keeping the order a, b, c, d by scores 1 to 4.
		assertEquals(0, redis.zadd(z, 4, "d")); // existing member: score updated
		assertEquals(List.of("a", "b", "c", "d"), list(redis.zrange(z, 0, -1)));
		assertEquals(List.of("d", "c"), list(redis.zrevrange(z, 0, 1)));
		assertEquals(List.of("b", "c"), list(redis.zrangeByScore(z, 2, 3)));
		assertEquals(4, redis.zcard(z));
		assertEquals(4, redis.zlength(z));
		assertEquals(0, redis.zlength(p + "none"));
		assertEquals(2, redis.zcount(z, 2, 3));
		assertEquals(1, redis.zrank(z, "b"));
		// b ranks 1 ascending and 4 - 1 - 1 = 2 descending; a missing member gives -1 from the
		// handler.
		assertEquals(2, redis.zrevrank(z, "b"));
		assertEquals(-1, redis.zrank(z, "none"));
		assertEquals(-1, redis.zrevrank(z, "none"));

		// a goes from 1 to 1 + 5.5 = 6.5; the new member e starts at 0 and ends at 2.5.
		assertEquals(6.5, redis.zincrby(z, 5.5, "a"));
		assertEquals(6.5, raw.zscore(z, "a"));
		assertEquals(2.5, redis.zincrby(z, 2.5, "e"));
		assertEquals(6.5, redis.zscore(z, "a"));
		// A missing member's score comes back as 0, not null.
		assertEquals(0, redis.zscore(z, "none"));
		// Order by score: b 2, e 2.5, c 3, d 4, a 6.5.
		assertEquals(List.of("b", "e", "c", "d", "a"), list(raw.zrange(z, 0, -1)));

		assertEquals(1, redis.zrem(z, "e"));
		assertEquals(0, redis.zrem(z, "e"));
		// After e is removed, rank 0 is b; then scores 3 to 4 remove c and d, leaving only a.
		assertEquals(1, redis.zremrangeByRank(z, 0, 0));
		assertEquals(2, redis.zremrangeByScore(z, 3, 4));
		assertEquals(Set.of("a"), raw.zrange(z, 0, -1));
	}

	/** Failures are logged and turned into each method's preset default, nothing is thrown. */
	@Test
	void failuresGiveTheDefaults() {
		String s = p + "s", l = p + "l", h = p + "h";
		// Keys of three types, so type mismatches make the server answer with errors below.
		raw.set(s, "abc");
		raw.rpush(l, "b", "a");
		raw.hset(h, "f", "text");

		// A type error yields "", unlike the null that a missing hash gives.
		assertEquals("", redis.hget(s, "f"));
		assertEquals(0, redis.lpush(s, "x"));
		assertEquals(0, redis.incrBy(s, 1));
		assertEquals(0, redis.hincrby(h, "f", 1));
		assertEquals(Set.of(), redis.smembers(s));
		assertEquals(0, redis.zscore(s, "m"));
		assertEquals("", redis.get(l));
		assertEquals(List.of(), redis.sort(l)); // numeric sort of non-numbers
		// Index 9 is past the end of the two-element list.
		assertEquals("", redis.lset(l, 9, "x"));
		assertEquals("", redis.rename(p + "none", p + "other"));
		// An expiry of 0 is rejected by the server for SETEX.
		assertEquals("", redis.setEx(p + "ex", 0, "v"));
		// An odd number of arguments leaves the last key without a value.
		assertEquals("", redis.mset(p + "odd", "1", p + "odd2"));
		assertEquals("", redis.hmset(p + "hm", Map.of()));
		assertEquals(0, redis.del(new String[0]));

		// Failed calls left the three keys unchanged and created none besides them.
		assertEquals("abc", raw.get(s));
		assertEquals(List.of("b", "a"), raw.lrange(l, 0, -1));
		assertEquals("text", raw.hget(h, "f"));
		assertEquals(Set.of(s, l, h), raw.keys(p + "*"));
	}

	@Test
	void factoryByName() {
		assertNull(DBHeplerFactory.create("no_such_redis", RedisHandler.class));
		// Same instance for a name differing only in case and surrounding spaces.
		assertSame(redis, DBHeplerFactory.create(" DFT_Redis ", RedisHandler.class));
		Properties cfg = DataSourceCache.getDataSourceCfg("dft_redis");
		// Destroying the manager must not stop RedisDBFactory from returning the existing handler;
		// the finally block restores the configuration.
		DataSourceMananger.destroy();
		try {
			assertSame(redis, RedisDBFactory.create("dft_redis"));
		} finally {
			DataSourceCache.putDataSourceCfg(cfg);
		}
	}

	/** Keys left out keep their defaults, and no password means no login. */
	@Test
	void aSourceWithoutOptionalKeysOrPassword() {
		// Copies only name, host and port, leaving every optional key and the password unset.
		Properties cfg = DataSourceCache.getDataSourceCfg("dft_redis"), bare = new Properties();
		for (String key : new String[] { "name", "host", "port" }) bare.setProperty(key, cfg.getProperty(key));
		// Clears the server password so the bare source can connect without logging in.
		raw.configSet("requirepass", "");
		try {
			RedisHandler handler = new DataSource(bare).getRedisHandler();
			assertEquals("OK", handler.set(p + "k", "v"));
			// Closes the pool the bare source opened; it is separate from the shared handler's
			// pool.
			handler.getPool().close();
		} finally {
			// Restores the password so new connections from the shared pool still log in.
			raw.configSet("requirepass", cfg.getProperty("password"));
		}
	}

	/** The only test touching keys outside its prefix: FLUSHALL empties every database. */
	@Test
	void flushAll() {
		raw.set(p + "k", "v");
		// Switches raw to database 1 so the flush is shown to reach beyond the selected database.
		raw.select(1);
		try {
			raw.set(p + "k1", "v");
			assertEquals("OK", redis.flushAll());
			assertEquals(0, raw.dbSize());
		} finally {
			// Selects database 0 again for cleanUp and the other tests, which share this
			// connection.
			raw.select(0);
		}
		// Database 0, holding the key written before the switch, is empty too.
		assertEquals(0, raw.dbSize());
	}
}
