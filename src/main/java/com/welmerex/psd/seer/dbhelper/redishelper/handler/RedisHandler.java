/*
 * Wraps a Jedis connection pool so that each Redis command on keys, sets, sorted sets, hashes,
 * strings and lists runs as one call that borrows a connection, issues the command and hands the
 * connection back. Every command method has the same shape: getJedis inside a try, one Jedis call,
 * a catch of any Throwable that only logs the message, and returnJedis in finally. When the call
 * fails, the caller gets a preset default instead of an exception: 0, false, an empty string, an
 * empty array or an empty immutable collection. The only shared state is the pool given to the
 * constructor and the default expiry in seconds. Several String overloads encode their arguments
 * to UTF-8 bytes with SafeEncoder and delegate to the byte overloads.
 */
package com.welmerex.psd.seer.dbhelper.redishelper.handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.SortingParams;
import redis.clients.util.SafeEncoder;

public class RedisHandler {

    private static final Logger log = LoggerFactory
	    .getLogger(RedisHandler.class);
    /**
     * Default lifetime in seconds used by expire(String); 60000 seconds is 1000 minutes, about
     * 16.7 hours.
     */
    private int expire = 60000;
    /**
     * Set only by the constructor. With a null pool, getJedis throws inside each command's try, so
     * every command logs the error and returns its default.
     */
    private JedisPool jedisPool = null;

    public JedisPool getPool() {
	return jedisPool;
    }

    /**
     * The caller owns the borrowed connection until it passes it to returnJedis. The explicit null
     * check raises NullPointerException before any pool call when the handler was built without a
     * pool.
     */
    public Jedis getJedis() {
	if (jedisPool == null)
	    throw new NullPointerException();
	return jedisPool.getResource();
    }

    public RedisHandler(JedisPool jedisPool) {
	this.jedisPool = jedisPool;
    }

    /**
     * Closing a pooled Jedis hands it back to its pool rather than ending the connection. Null is
     * skipped so that finally blocks can call this even when getJedis threw before assignment.
     */
    public void returnJedis(Jedis jedis) {
	if (null != jedis && null != jedisPool) {
	    jedis.close();
	}
    }

    /**
     * Same body as returnJedis: the connection is closed whenever both it and the pool are
     * non-null.
     */
    public void returnBrokenResource(Jedis jedis) {
	if (null != jedis && null != jedisPool) {
	    jedis.close();
	}
    }

    /**
     * Negative seconds return at once without contacting the server. Zero is sent and, by Redis
     * rules, removes the key immediately. The reply is dropped, so use expired when the caller
     * needs to know whether a timeout was set.
     */
    public void expire(String key, int seconds) {
	if (seconds < 0) {
	    return;
	}
	// Declared outside the try so that finally can see it; it stays null if getJedis throws, which
	// returnJedis tolerates.
	Jedis jedis = null;

	try {
	    jedis = this.getJedis();
	    jedis.expire(key, seconds);
	}

	catch (Throwable t) {
	    // Only t.getMessage() is logged, so the stack trace is dropped and the caller sees no sign
	    // of the failure beyond the default return.
	    log.error("expire key={}, seconds={}, exception={}", key, seconds,
		    t.getMessage());
	} finally {
	    // Runs on both success and failure, so the borrowed connection goes back before the method
	    // returns.
	    returnJedis(jedis);
	}
    }

    /**
     * Uses the field default; for example, expire("k") sets a 60000-second timeout on k.
     */
    public void expire(String key) {
	expire(key, expire);
    }

    /**
     * Removes every key in every database of the server and returns the status reply, or the empty
     * string if the call failed.
     */
    public String flushAll() {
	Jedis jedis = null;
	String status = "";
	try {
	    jedis = this.getJedis();
	    status = jedis.flushAll();
	}

	catch (Throwable t) {
	    log.error("flushAll, exception={}", t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return status;
    }

    /**
     * Encodes both names as UTF-8 and delegates to the byte overload, so a server error such as a
     * missing source key comes back as the empty string.
     */
    public String rename(String oldkey, String newkey) {
	return rename(SafeEncoder.encode(oldkey), SafeEncoder.encode(newkey));
    }

    /**
     * Returns 1 when the key was renamed and 0 when newkey already exists; a failed call also
     * yields 0, so the caller cannot tell these two cases apart.
     */
    public long renamenx(String oldkey, String newkey) {
	Jedis jedis = null;
	long status = 0;
	try {
	    jedis = this.getJedis();
	    status = jedis.renamenx(oldkey, newkey);
	}

	catch (Throwable t) {
	    log.error("renamenx oldkey={}, newkey={}, exception={}", oldkey,
		    newkey, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return status;
    }

    /**
     * On success Redis replies with a status string; any failure, including a missing oldkey,
     * leaves the empty default.
     */
    public String rename(byte[] oldkey, byte[] newkey) {
	Jedis jedis = null;
	String status = "";
	try {
	    jedis = this.getJedis();
	    status = jedis.rename(oldkey, newkey);
	}

	catch (Throwable t) {
	    log.error("rename oldkey={}, newkey={}, exception={}", oldkey,
		    newkey, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return status;
    }

    /**
     * Unlike expire, this passes negative values through and returns the reply: 1 when the timeout
     * was set, 0 when the key is missing or the call failed.
     */
    public long expired(String key, int seconds) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.expire(key, seconds);
	}

	catch (Throwable t) {
	    log.error("expired key={}, seconds={}, exception={}", key, seconds,
		    t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return count;
    }

    /**
     * timestamp is an absolute Unix time in seconds, not a duration. The reply is 1 when the
     * timeout was set and 0 when the key is missing or the call failed.
     */
    public long expireAt(String key, long timestamp) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.expireAt(key, timestamp);
	}

	catch (Throwable t) {
	    log.error("expireAt key={}, timestamp={}, exception={}", key,
		    timestamp, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return count;
    }

    /**
     * Remaining lifetime in seconds. The server's negative codes for a missing key or a key
     * without a timeout pass through unchanged, while a failed call gives 0.
     */
    public long ttl(String key) {
	Jedis sjedis = null;
	long len = 0;
	try {
	    sjedis = getJedis();
	    len = sjedis.ttl(key);
	}

	catch (Throwable t) {
	    log.error("ttl key={}, exception={}", key, t.getMessage());
	} finally {
	    returnJedis(sjedis);
	}
	return len;
    }

    /**
     * Returns 1 when an existing timeout was removed, and 0 when there was none, the key is
     * missing or the call failed.
     */
    public long persist(String key) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.persist(key);
	}

	catch (Throwable t) {
	    log.error("persist key={}, exception={}", key, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return count;
    }

    /**
     * Deletes all given keys in one command and counts only those that existed; deleting three
     * names of which two exist returns 2.
     */
    public long del(String... keys) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.del(keys);
	}

	catch (Throwable t) {
	    log.error("del keys={}, exception={}", keys, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return count;
    }

    /**
     * Same as the String overload, but for raw byte keys.
     */
    public long del(byte[]... keys) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.del(keys);
	}

	catch (Throwable t) {
	    log.error("del keys={}, exception={}", keys, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return count;
    }

    /**
     * false covers both a missing key and a failed call.
     */
    public boolean exists(String key) {
	Jedis jedis = null;
	boolean exists = false;
	try {
	    jedis = this.getJedis();
	    exists = jedis.exists(key);
	}

	catch (Throwable t) {
	    log.error("exists key={}, exception={}", key, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return exists;
    }

    /**
     * Sorts numerically by default. A non-numeric element makes the server reject the command,
     * which ends in the catch and yields an empty list.
     */
    public List<String> sort(String key) {
	Jedis jedis = null;
	List<String> list = Collections.emptyList();
	try {
	    jedis = this.getJedis();
	    list = jedis.sort(key);
	}

	catch (Throwable t) {
	    log.error("sort key={}, exception={}", key, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return list;
    }

    /**
     * parame carries the options, such as alpha for text, limit or desc; the sorted elements are
     * returned to the caller.
     */
    public List<String> sort(String key, SortingParams parame) {
	Jedis jedis = null;
	List<String> list = Collections.emptyList();
	try {
	    jedis = this.getJedis();
	    list = jedis.sort(key, parame);
	}

	catch (Throwable t) {
	    log.error("sort key={}, parame={}, exception={}", key, parame,
		    t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return list;
    }

    /**
     * Redis reports none for a missing key, so the empty string here means only that the call
     * failed.
     */
    public String type(String key) {
	Jedis jedis = null;
	String type = "";
	try {
	    jedis = this.getJedis();
	    type = jedis.type(key);
	}

	catch (Throwable t) {
	    log.error("type key={}, exception={}", key, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return type;
    }

    /**
     * Runs KEYS with a glob pattern such as user:* over the whole keyspace and returns the
     * matching names; a failure gives an empty set.
     */
    public Set<String> Keys(String pattern) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = this.getJedis();
	    set = jedis.keys(pattern);
	}

	catch (Throwable t) {
	    log.error("Keys pattern={}, exception={}", pattern, t.getMessage());
	} finally {
	    returnJedis(jedis);
	}
	return set;
    }

    // set

    public long sadd(String key, String member) {
	// Returns 1 when member was new, and 0 when it was already present or the call failed.
	Jedis jedis = null;
	Long s = 0L;
	try {
	    jedis = this.getJedis();
	    s = jedis.sadd(key, member);
	}

	catch (Throwable t) {
	    log.error("sadd key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Byte form of sadd with the same 1 or 0 reply.
     */
    public long sadd(byte[] key, byte[] member) {
	Jedis jedis = null;
	Long s = 0L;
	try {
	    jedis = this.getJedis();
	    s = jedis.sadd(key, member);
	}

	catch (Throwable t) {
	    log.error("sadd key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Member count; a missing key and a failed call both give 0.
     */
    public long scard(String key) {
	Jedis jedis = null;
	Long count = 0L;
	try {
	    jedis = getJedis();
	    count = jedis.scard(key);
	}

	catch (Throwable t) {
	    log.error("scard key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Returns the members of the first key that are in none of the later keys; for example,
     * {a,b,c} minus {b} is {a,c}.
     */
    public Set<String> sdiff(String... keys) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = getJedis();
	    set = jedis.sdiff(keys);
	}

	catch (Throwable t) {
	    log.error("sdiff keys={}, exception={}", keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Stores that same difference under newkey, replacing whatever was there, and returns the size
     * of the stored set.
     */
    public long sdiffstore(String newkey, String... keys) {
	Jedis jedis = null;
	Long count = 0L;
	try {
	    jedis = this.getJedis();
	    count = jedis.sdiffstore(newkey, keys);
	}

	catch (Throwable t) {
	    log.error("sdiffstore newkey={}, keys={}, exception={}", newkey,
		    keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Members present in every listed key; a missing key counts as empty, which makes the whole
     * result empty.
     */
    public Set<String> sinter(String... keys) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = getJedis();
	    set = jedis.sinter(keys);
	}

	catch (Throwable t) {
	    log.error("sinter keys={}, exception={}", keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Stores the intersection under dstkey, replacing its old value, and returns the size of the
     * stored set.
     */
    public long sinterstore(String dstkey, String... keys) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.sinterstore(dstkey, keys);
	}

	catch (Throwable t) {
	    log.error("sinterstore dstkey={}, keys={}, exception={}", dstkey,
		    keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Kept as Boolean for the Jedis reply; false means either not a member or a failed call.
     */
    public boolean sismember(String key, String member) {
	Jedis jedis = null;
	Boolean s = false;
	try {
	    jedis = this.getJedis();
	    s = jedis.sismember(key, member);
	}

	catch (Throwable t) {
	    log.error("sismember key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * The whole set in one reply; a missing key gives an empty set.
     */
    public Set<String> smembers(String key) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = this.getJedis();
	    set = jedis.smembers(key);
	}

	catch (Throwable t) {
	    log.error("smembers key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Byte form; the returned set holds raw member arrays.
     */
    public Set<byte[]> smembers(byte[] key) {
	Jedis jedis = null;
	Set<byte[]> set = Collections.emptySet();
	try {
	    jedis = this.getJedis();
	    set = jedis.smembers(key);
	}

	catch (Throwable t) {
	    log.error("smembers key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Returns 1 when member moved from srckey to dstkey, and 0 when it was not in srckey or the
     * call failed.
     */
    public long smove(String srckey, String dstkey, String member) {
	Jedis jedis = null;
	Long s = 0L;
	try {
	    jedis = this.getJedis();
	    s = jedis.smove(srckey, dstkey, member);
	}

	catch (Throwable t) {
	    log.error(
		    "smove srckey={}, dstkey={}, member={}, exception={}",
		    srckey, dstkey, member, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Removes and returns one random member. Redis gives null when the set is empty or missing;
     * the empty string appears only on failure.
     */
    public String spop(String key) {
	Jedis jedis = null;
	String s = "";
	try {
	    jedis = this.getJedis();
	    s = jedis.spop(key);
	}

	catch (Throwable t) {
	    log.error("spop key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Returns 1 when member was removed, and 0 when it was absent or the call failed.
     */
    public long srem(String key, String member) {
	Jedis jedis = null;
	Long s = 0L;
	try {
	    jedis = this.getJedis();
	    s = jedis.srem(key, member);
	}

	catch (Throwable t) {
	    log.error("srem key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Stores the union under dstkey and returns how many members were stored.
     */
    public long sunionstore(String dstkey, String... keys) {
	Jedis jedis = null;
	Long s = 0L;
	try {
	    jedis = this.getJedis();
	    s = jedis.sunionstore(dstkey, keys);
	}

	catch (Throwable t) {
	    log.error("sunionstore dstkey={}, keys={}, exception={}", dstkey,
		    keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    // ZSET 有序set

    public long zadd(String key, double score, String member) {
	// Returns 1 when member is new, and 0 when it existed and only its score changed, so re-adding
	// a member with a new score still returns 0.
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.zadd(key, score, member);
	}

	catch (Throwable t) {
	    log.error("zadd key={}, score={}, member={}, exception={}", key,
		    score, member, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Server-side member count; a missing key and a failed call both give 0.
     */
    public long zcard(String key) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.zcard(key);
	}

	catch (Throwable t) {
	    log.error("zcard key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Counts members whose score lies between min and max, both ends inclusive; scores 1, 2 and 5
     * with min 1 and max 2 give 2.
     */
    public long zcount(String key, double min, double max) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.zcount(key, min, max);
	}

	catch (Throwable t) {
	    log.error("zcount key={}, min={}, max={}, exception={}", key, min,
		    max, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * start and end are inclusive ranks counted from the lowest score, and negative values count
     * from the end, so 0 and -1 return the whole set in order.
     */
    public Set<String> zrange(String key, int start, int end) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = this.getJedis();
	    set = jedis.zrange(key, start, end);
	}

	catch (Throwable t) {
	    log.error("zrange key={}, start={}, end={}, exception={}", key,
		    start, end, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Same range rules as zrange, but ranked from the highest score down.
     */
    public Set<String> zrevrange(String key, int start, int end) {
	Jedis sjedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    sjedis = this.getJedis();
	    set = sjedis.zrevrange(key, start, end);
	}

	catch (Throwable t) {
	    log.error("zrevrange key={}, start={}, end={}, exception={}", key,
		    start, end, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return set;
    }

    /**
     * Members with a score between min and max inclusive, in ascending score order.
     */
    public Set<String> zrangeByScore(String key, double min, double max) {
	Jedis jedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    jedis = this.getJedis();
	    set = jedis.zrangeByScore(key, min, max);
	}

	catch (Throwable t) {
	    log.error("zrangeByScore key={}, min={}, max={}, exception={}", key,
		    min, max, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return set;
    }

    /**
     * Counts by fetching every member through zrange with 0 and -1 and taking the size, so the
     * whole set crosses the network. A failure inside zrange yields its empty default and
     * therefore 0.
     */
    public long zlength(String key) {
	long len = 0;
	Set<String> set = zrange(key, 0, -1);
	len = set.size();
	return len;
    }

    /**
     * Adds score to member's current score, starting from 0 when the member is absent, and returns
     * the new total; 2.5 plus 1 returns 3.5. A failed call returns 0.
     */
    public double zincrby(String key, double score, String member) {
	Jedis jedis = null;
	double s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.zincrby(key, score, member);
	}

	catch (Throwable t) {
	    log.error("zincrby key={}, score={}, member={}, exception={}", key,
		    score, member, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Returns -1 for a member that is not in the set.
     */
    public long zrank(String key, String member) {
	// A failed call leaves 0, which is also the rank of the lowest-scored member, so only -1
	// reliably means absent.
	Jedis jedis = null;
	long index = 0;
	try {
	    jedis = this.getJedis();
	    Long rank = jedis.zrank(key, member);
	    // Redis answers nil for a missing member and Jedis passes it on as null; unboxing that
	    // null into the long would throw, hence the check.
	    index = rank == null ? -1 : rank;
	}

	catch (Throwable t) {
	    log.error("zrank key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return index;
    }

    /**
     * Returns -1 for a member that is not in the set.
     */
    public long zrevrank(String key, String member) {
	// As in zrank, 0 on failure matches the rank of the highest-scored member.
	Jedis jedis = null;
	long index = 0;
	try {
	    jedis = this.getJedis();
	    Long rank = jedis.zrevrank(key, member);
	    index = rank == null ? -1 : rank;
	}

	catch (Throwable t) {
	    log.error("zrevrank key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return index;
    }

    /**
     * Returns 1 when member was removed, and 0 when it was absent or the call failed.
     */
    public long zrem(String key, String member) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.zrem(key, member);
	}

	catch (Throwable t) {
	    log.error("zrem key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Removes members by inclusive rank, with negative ranks counting from the end; 0 and -4 on a
     * 10-member set remove the lowest 7 and return 7.
     */
    public long zremrangeByRank(String key, int start, int end) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.zremrangeByRank(key, start, end);
	}

	catch (Throwable t) {
	    log.error("zremrangeByRank key={}, start={}, end={}, exception={}",
		    key, start, end, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Removes members whose score lies between min and max inclusive and returns how many were
     * removed.
     */
    public long zremrangeByScore(String key, double min, double max) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.zremrangeByScore(key, min, max);
	}

	catch (Throwable t) {
	    log.error("zremrangeByScore key={}, min={}, max={}, exception={}",
		    key, min, max, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * score stays boxed because Redis returns nil for a missing member.
     */
    public double zscore(String key, String member) {
	Jedis jedis = null;
	Double score = 0.0;
	try {
	    jedis = this.getJedis();
	    score = jedis.zscore(key, member);
	}

	catch (Throwable t) {
	    log.error("zscore key={}, member={}, exception={}", key, member,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	// A missing member, a failed call and a real score of 0 all return 0.
	return score != null ? score : 0;
    }

    // hash

    public long hdel(String key, String fieid) {
	// Removes a single field and returns 1 if it existed, otherwise 0.
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.hdel(key, fieid);
	}

	catch (Throwable t) {
	    log.error("hdel key={}, fieid={}, exception={}", key, fieid,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Issues DEL on the whole key, which removes the hash with all of its fields; returns 1 when
     * the key existed.
     */
    public long hdel(String key) {
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.del(key);
	}

	catch (Throwable t) {
	    log.error("hdel key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * false means the field is absent, the key is missing or the call failed.
     */
    public boolean hexists(String key, String fieid) {
	Jedis sjedis = null;
	boolean s = false;
	try {
	    sjedis = this.getJedis();
	    s = sjedis.hexists(key, fieid);
	}

	catch (Throwable t) {
	    log.error("hexists key={}, fieid={}, exception={}", key, fieid,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return s;
    }

    /**
     * Redis returns null for a missing field or key; the empty string appears only when the call
     * failed.
     */
    public String hget(String key, String fieid) {
	Jedis sjedis = null;
	String s = "";
	try {
	    sjedis = this.getJedis();
	    s = sjedis.hget(key, fieid);
	}

	catch (Throwable t) {
	    log.error("hget key={}, fieid={}, exception={}", key, fieid,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return s;
    }

    /**
     * A missing field gives null, and a failed call gives the empty array.
     */
    public byte[] hget(byte[] key, byte[] fieid) {
	Jedis sjedis = null;
	byte[] s = new byte[] {};
	try {
	    sjedis = this.getJedis();
	    s = sjedis.hget(key, fieid);
	}

	catch (Throwable t) {
	    log.error("hget key={}, fieid={}, exception={}", key, fieid,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return s;
    }

    /**
     * All fields and values as a map; a missing key gives an empty map.
     */
    public Map<String, String> hgetAll(String key) {
	Jedis sjedis = null;
	Map<String, String> map = Collections.emptyMap();
	try {
	    sjedis = this.getJedis();
	    map = sjedis.hgetAll(key);
	}

	catch (Throwable t) {
	    log.error("hgetAll key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return map;
    }

    /**
     * Returns 1 when the field is new, and 0 when an existing value was overwritten.
     */
    public long hset(String key, String fieid, String value) {
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.hset(key, fieid, value);
	}

	catch (Throwable t) {
	    log.error("hset key={}, fieid={}, value={}, exception={}", key,
		    fieid, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Key and field are converted with String.getBytes, which uses the platform default charset,
     * whereas the SafeEncoder overloads use UTF-8; for non-ASCII names the two can address
     * different fields.
     */
    public long hset(String key, String fieid, byte[] value) {
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.hset(key.getBytes(), fieid.getBytes(), value);
	}

	catch (Throwable t) {
	    log.error("hset key={}, fieid={}, value={}, exception={}", key,
		    fieid, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Writes only when the field is absent: 1 when written, 0 when it already existed or the call
     * failed.
     */
    public long hsetnx(String key, String fieid, String value) {
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.hsetnx(key, fieid, value);
	}

	catch (Throwable t) {
	    log.error("hsetnx key={}, fieid={}, value={}, exception={}", key,
		    fieid, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Values only, in the same order as hkeys would list their fields.
     */
    public List<String> hvals(String key) {
	Jedis sjedis = null;
	List<String> list = Collections.emptyList();
	try {
	    sjedis = this.getJedis();
	    list = sjedis.hvals(key);
	}

	catch (Throwable t) {
	    log.error("hvals key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return list;
    }

    /**
     * Adds value, or subtracts it when negative, to an integer field, treating a missing field as
     * 0, and returns the result; a field holding 5 with value -2 returns 3. A non-integer field
     * makes the call fail and yields 0.
     */
    public long hincrby(String key, String fieid, long value) {
	Jedis jedis = null;
	long s = 0;
	try {
	    jedis = this.getJedis();
	    s = jedis.hincrBy(key, fieid, value);
	}

	catch (Throwable t) {
	    log.error("hincrby key={}, fieid={}, value={}, exception={}", key,
		    fieid, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Field names of the hash; a missing key gives an empty set.
     */
    public Set<String> hkeys(String key) {
	Jedis sjedis = null;
	Set<String> set = Collections.emptySet();
	try {
	    sjedis = this.getJedis();
	    set = sjedis.hkeys(key);
	}

	catch (Throwable t) {
	    log.error("hkeys key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return set;
    }

    /**
     * Number of fields; a missing key and a failed call both give 0.
     */
    public long hlen(String key) {
	Jedis sjedis = null;
	long len = 0;

	try {
	    sjedis = this.getJedis();
	    len = sjedis.hlen(key);
	}

	catch (Throwable t) {
	    log.error("hlen key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return len;
    }

    /**
     * Returns one entry per requested field in the same order, with null where a field is missing;
     * fields a, x and b with only a and b set give [va, null, vb].
     */
    public List<String> hmget(String key, String... fieids) {
	Jedis sjedis = null;
	List<String> list = Collections.emptyList();
	try {
	    sjedis = this.getJedis();
	    list = sjedis.hmget(key, fieids);
	}

	catch (Throwable t) {
	    log.error("hmget key={}, fieids={}, exception={}", key, fieids,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return list;
    }

    /**
     * Byte form with the same positional null rule.
     */
    public List<byte[]> hmget(byte[] key, byte[]... fieids) {
	Jedis sjedis = null;
	List<byte[]> list = Collections.emptyList();
	try {
	    sjedis = this.getJedis();
	    list = sjedis.hmget(key, fieids);
	}

	catch (Throwable t) {
	    log.error("hmget key={}, fieids={}, exception={}", key, fieids,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return list;
    }

    /**
     * Writes all map entries into the hash in one command and returns the status reply. An empty
     * map makes the command fail, so the empty string comes back.
     */
    public String hmset(String key, Map<String, String> map) {
	Jedis jedis = null;
	String s = "";
	try {
	    jedis = this.getJedis();
	    s = jedis.hmset(key, map);
	}

	catch (Throwable t) {
	    log.error("hmset key={}, map={}, exception={}", key, map,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Byte form; keys and values of the map are raw arrays.
     */
    public String hmset(byte[] key, Map<byte[], byte[]> map) {
	Jedis jedis = null;
	String s = "";
	try {
	    jedis = this.getJedis();
	    s = jedis.hmset(key, map);
	}

	catch (Throwable t) {
	    log.error("hmset key={}, map={}, exception={}", key, map,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return s;
    }

    /**
     * Returns null for a missing key and the empty string only on failure.
     */
    public String get(String key) {
	Jedis sjedis = null;
	String value = "";
	try {
	    sjedis = this.getJedis();
	    value = sjedis.get(key);
	}

	catch (Throwable t) {
	    log.error("get key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return value;
    }

    /**
     * Returns null for a missing key and an empty array only on failure.
     */
    public byte[] get(byte[] key) {
	Jedis sjedis = null;
	byte[] value = new byte[] {};
	try {
	    sjedis = this.getJedis();
	    value = sjedis.get(key);
	}

	catch (Throwable t) {
	    log.error("get key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return value;
    }

    /**
     * Sets the value and a timeout in seconds in one command. A non-positive seconds value is
     * rejected by the server, so the empty string comes back.
     */
    public String setEx(String key, int seconds, String value) {
	Jedis jedis = null;
	String str = "";
	try {
	    jedis = this.getJedis();
	    str = jedis.setex(key, seconds, value);
	}

	catch (Throwable t) {
	    log.error("setEx key={}, seconds={}, value={}, exception={}", key,
		    seconds, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return str;
    }

    /**
     * Byte form of setEx with the same timeout rule.
     */
    public String setEx(byte[] key, int seconds, byte[] value) {
	Jedis jedis = null;
	String str = "";
	try {
	    jedis = this.getJedis();
	    str = jedis.setex(key, seconds, value);
	}

	catch (Throwable t) {
	    log.error("setEx key={}, seconds={}, value={}, exception={}", key,
		    seconds, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return str;
    }

    /**
     * Returns 1 when the key was created, and 0 when it already existed or the call failed.
     */
    public long setnx(String key, String value) {
	Jedis jedis = null;
	long status = 0;
	try {
	    jedis = this.getJedis();
	    status = jedis.setnx(key, value);
	}

	catch (Throwable t) {
	    log.error("setnx key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return status;
    }

    /**
     * Both strings go through SafeEncoder as UTF-8 to the byte overload, which runs the command.
     */
    public String set(String key, String value) {
	return set(SafeEncoder.encode(key), SafeEncoder.encode(value));
    }

    /**
     * Only the key is encoded; value is stored as given.
     */
    public String set(String key, byte[] value) {
	return set(SafeEncoder.encode(key), value);
    }

    /**
     * Overwrites any existing value and type and clears a previous timeout; returns the status
     * reply, or the empty string on failure.
     */
    public String set(byte[] key, byte[] value) {
	Jedis jedis = null;
	String status = "";
	try {
	    jedis = this.getJedis();
	    status = jedis.set(key, value);
	}

	catch (Throwable t) {
	    log.error("set key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return status;
    }

    /**
     * Overwrites bytes starting at offset, pads with zero bytes if the string is shorter, and
     * returns the new length; "hello" with offset 7 and "x" gives length 8.
     */
    public long setRange(String key, long offset, String value) {
	Jedis jedis = null;
	long len = 0;
	try {
	    jedis = this.getJedis();
	    len = jedis.setrange(key, offset, value);
	}

	catch (Throwable t) {
	    log.error("setRange key={}, offset={}, value={}, exception={}", key,
		    offset, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return len;
    }

    /**
     * Returns the length after appending and creates a missing key, so appending "abc" to an
     * absent key returns 3.
     */
    public long append(String key, String value) {
	Jedis jedis = null;
	long len = 0;
	try {
	    jedis = this.getJedis();
	    len = jedis.append(key, value);
	}

	catch (Throwable t) {
	    log.error("append key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return len;
    }

    /**
     * Subtracts number from the integer value, treating a missing key as 0, and returns the
     * result; 10 minus 3 gives 7. A non-integer value yields 0 through the catch.
     */
    public long decrBy(String key, long number) {
	Jedis jedis = null;
	long len = 0;
	try {
	    jedis = this.getJedis();
	    len = jedis.decrBy(key, number);
	}

	catch (Throwable t) {
	    log.error("decrBy key={}, number={}, exception={}", key, number,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return len;
    }

    /**
     * Adds number under the same rules; 10 plus 3 gives 13.
     */
    public long incrBy(String key, long number) {
	Jedis jedis = null;
	long len = 0;
	try {
	    jedis = this.getJedis();
	    len = jedis.incrBy(key, number);
	}
	catch (Throwable t) {
	    log.error("incrBy key={}, number={}, exception={}", key, number,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return len;
    }

    /**
     * Both offsets are inclusive and may count from the end, so 0 and -1 return the whole string,
     * and 0 and 2 on "hello" give "hel".
     */
    public String getrange(String key, long startOffset, long endOffset) {
	Jedis sjedis = null;
	String value = "";
	try {
	    sjedis = this.getJedis();
	    value = sjedis.getrange(key, startOffset, endOffset);
	}

	catch (Throwable t) {
	    log.error(
		    "getrange key={}, startOffset={}, endOffset={}, exception={}",
		    key, startOffset, endOffset, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return value;
    }

    /**
     * Stores value and returns the previous one, or null if the key was absent.
     */
    public String getSet(String key, String value) {
	Jedis jedis = null;
	String str = "";
	try {
	    jedis = this.getJedis();
	    str = jedis.getSet(key, value);
	}

	catch (Throwable t) {
	    log.error("getSet key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return str;
    }

    /**
     * One value per key in argument order, with null where a key is missing or does not hold a
     * string.
     */
    public List<String> mget(String... keys) {
	Jedis jedis = null;
	List<String> list = Collections.emptyList();
	try {
	    jedis = this.getJedis();
	    list = jedis.mget(keys);
	}

	catch (Throwable t) {
	    log.error("mget keys={}, exception={}", keys, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return list;
    }

    /**
     * Arguments alternate between key and value, as in mset("a","1","b","2"); an odd count makes
     * the call fail and return the empty string.
     */
    public String mset(String... keysvalues) {
	Jedis jedis = null;
	String str = "";
	try {
	    jedis = this.getJedis();
	    str = jedis.mset(keysvalues);
	}

	catch (Throwable t) {
	    log.error("mset keysvalues={}, exception={}", keysvalues,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return str;
    }

    /**
     * Byte length of the stored string; a missing key and a failed call both give 0.
     */
    public long strlen(String key) {
	Jedis jedis = null;
	long len = 0;
	try {
	    jedis = this.getJedis();
	    len = jedis.strlen(key);
	}

	catch (Throwable t) {
	    log.error("strlen key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return len;
    }

    // list

    public long llen(String key) {
	// Encodes the key as UTF-8 and uses the byte overload.
	return llen(SafeEncoder.encode(key));
    }

    /**
     * A missing key and a failed call both give 0.
     */
    public long llen(byte[] key) {
	Jedis sjedis = null;
	long count = 0;
	try {
	    sjedis = this.getJedis();
	    count = sjedis.llen(key);
	}

	catch (Throwable t) {
	    log.error("llen key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return count;
    }

    /**
     * Replaces the element at index, with negative values counting from the end; an index outside
     * the list is a server error, so the result is then the empty string.
     */
    public String lset(byte[] key, int index, byte[] value) {
	Jedis jedis = null;
	String status = "";
	try {
	    jedis = this.getJedis();
	    status = jedis.lset(key, index, value);
	}

	catch (Throwable t) {
	    log.error("lset key={}, index={}, value={}, exception={}", key,
		    index, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return status;
    }

    /**
     * Encodes key and value as UTF-8 and delegates to the byte overload.
     */
    public String lset(String key, int index, String value) {
	return lset(SafeEncoder.encode(key), index, SafeEncoder.encode(value));
    }

    /**
     * Encodes all three strings as UTF-8 and delegates to the byte overload.
     */
    public long linsert(String key, BinaryClient.LIST_POSITION where, String pivot,
	    String value) {
	return linsert(SafeEncoder.encode(key), where,
		SafeEncoder.encode(pivot), SafeEncoder.encode(value));
    }

    /**
     * Inserts value before or after the first element equal to pivot and returns the new length.
     * Redis returns -1 when pivot is not found and 0 when the key is missing, and a failed call
     * also gives 0.
     */
    public long linsert(byte[] key, BinaryClient.LIST_POSITION where, byte[] pivot,
	    byte[] value) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.linsert(key, where, pivot, value);
	}

	catch (Throwable t) {
	    log.error(
		    "linsert key={}, where={}, pivot={}, value={}, exception={}",
		    key, where, pivot, value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Encodes the key and decodes the reply as UTF-8 through the binary overload. Returns null
     * for an index past the end.
     */
    public String lindex(String key, int index) {
	byte[] value = lindex(SafeEncoder.encode(key), index);
	// The null check keeps Redis's nil reply as null. An empty array from a failure decodes to an
	// empty string instead.
	return value == null ? null : SafeEncoder.encode(value);
    }

    /**
     * Index 0 is the head and -1 the last element; an index past either end gives null, while a
     * failure leaves the empty array.
     */
    public byte[] lindex(byte[] key, int index) {
	Jedis sjedis = null;
	byte[] value = {};
	try {
	    sjedis = this.getJedis();
	    value = sjedis.lindex(key, index);
	}

	catch (Throwable t) {
	    log.error("lindex key={}, index={}, exception={}", key, index,
		    t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return value;
    }

    /**
     * Encodes the key and decodes the reply as UTF-8 through the binary overload. Returns null
     * for an empty or missing list.
     */
    public String lpop(String key) {
	byte[] value = lpop(SafeEncoder.encode(key));
	// Keeps nil as null; a failure in the byte overload surfaces here as an empty string.
	return value == null ? null : SafeEncoder.encode(value);
    }

    /**
     * Removes and returns the head element, null when the list is empty or missing.
     */
    public byte[] lpop(byte[] key) {
	Jedis jedis = null;
	byte[] value = {};
	try {
	    jedis = this.getJedis();
	    value = jedis.lpop(key);
	}

	catch (Throwable t) {
	    log.error("lpop key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return value;
    }

    /**
     * Removes and returns the tail element; null when the list is empty or missing, the empty
     * string only on failure. Unlike lpop, this works on strings directly.
     */
    public String rpop(String key) {
	Jedis jedis = null;
	String value = "";
	try {
	    jedis = getJedis();
	    value = jedis.rpop(key);
	}

	catch (Throwable t) {
	    log.error("rpop key={}, exception={}", key, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return value;
    }

    /**
     * Encodes both strings as UTF-8 and delegates to the byte lpush.
     */
    public long lpush(String key, String value) {
	return lpush(SafeEncoder.encode(key), SafeEncoder.encode(value));
    }

    /**
     * Appends at the tail, creating the list if needed, and returns the new length.
     */
    public long rpush(String key, String value) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.rpush(key, value);
	}

	catch (Throwable t) {
	    log.error("rpush key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Byte form of rpush with the same length reply.
     */
    public long rpush(byte[] key, byte[] value) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.rpush(key, value);
	}

	catch (Throwable t) {
	    log.error("rpush key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Prepends at the head, creating the list if needed, and returns the new length.
     */
    public long lpush(byte[] key, byte[] value) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.lpush(key, value);
	}

	catch (Throwable t) {
	    log.error("lpush key={}, value={}, exception={}", key, value,
		    t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Inclusive range with negative indices counting from the end; 0 and -1 give the whole list,
     * and a start past the end gives an empty list.
     */
    public List<String> lrange(String key, long start, long end) {
	Jedis sjedis = null;
	List<String> list = Collections.emptyList();
	try {
	    sjedis = this.getJedis();
	    list = sjedis.lrange(key, start, end);
	}

	catch (Throwable t) {
	    log.error("lrange key={}, start={}, end={}, exception={}", key,
		    start, end, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return list;
    }

    /**
     * Same range rules with int bounds, returning raw element bytes.
     */
    public List<byte[]> lrange(byte[] key, int start, int end) {
	Jedis sjedis = null;
	List<byte[]> list = Collections.emptyList();
	try {
	    sjedis = this.getJedis();
	    list = sjedis.lrange(key, start, end);
	}

	catch (Throwable t) {
	    log.error("lrange key={}, start={}, end={}, exception={}", key,
		    start, end, t.getMessage());
	} finally {
	    this.returnJedis(sjedis);
	}
	return list;
    }

    /**
     * c sets how many matches to remove and from which end: positive counts from the head,
     * negative from the tail, and 0 removes every match. On [x, y, x, x], c = -2 removes the last
     * two x and returns 2.
     */
    public long lrem(byte[] key, int c, byte[] value) {
	Jedis jedis = null;
	long count = 0;
	try {
	    jedis = this.getJedis();
	    count = jedis.lrem(key, c, value);
	}

	catch (Throwable t) {
	    log.error("lrem key={}, c={}, value={}, exception={}", key, c,
		    value, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return count;
    }

    /**
     * Encodes key and value as UTF-8 and delegates to the byte overload.
     */
    public long lrem(String key, int c, String value) {
	return lrem(SafeEncoder.encode(key), c, SafeEncoder.encode(value));
    }

    /**
     * Keeps only the elements in the inclusive start to end range and deletes the rest; 0 and 99
     * keep at most the first 100. A range that selects nothing removes the key.
     */
    public String ltrim(byte[] key, int start, int end) {
	Jedis jedis = null;
	String str = "";
	try {
	    jedis = this.getJedis();
	    str = jedis.ltrim(key, start, end);
	}

	catch (Throwable t) {
	    log.error("ltrim key={}, start={}, end={}, exception={}", key,
		    start, end, t.getMessage());
	} finally {
	    this.returnJedis(jedis);
	}
	return str;
    }

    /**
     * Encodes the key as UTF-8 and delegates to the byte overload.
     */
    public String ltrim(String key, int start, int end) {
	return ltrim(SafeEncoder.encode(key), start, end);
    }
}
