/*
 * Integration tests for MongoHandler, run against a local server that LocalServers.startMongo
 * starts once for the class unless one already listens at the entry's address. Handlers come
 * either from DBHeplerFactory on the entry's default database or from fresh, which opens a named
 * database through MongoDBFactory and drops it first. Each test drives the handler and reads
 * results back through it or through the driver objects it exposes. The small helpers build
 * filters and updates as maps and turn returned documents into plain lists for assertions.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmerex.psd.seer.dbhelper.DBHeplerFactory;
import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSource;
import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSourceCache;
import com.welmerex.psd.seer.dbhelper.mongohelper.datasource.DataSourceMananger;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;
import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandlerImpl;
import com.welmerex.psd.seer.dbhelper.servers.LocalServers;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MongoHandler against the MongoDB stand-in; each test works in a collection or database of its own. */
class MongoHandlerTest {

	/**
	 * Data source entry used by every test; its default database is expected to be named "zdr".
	 */
	private static final String NAME = "dft_zdr_mongodb";

	@BeforeAll
	static void startServer() throws Exception {
		LocalServers.startMongo();
	}

	@Test
	void createsListsAndDropsCollections() {
		// Default-database handler, shared with other tests, so the assertions below use
		// containsAll rather than exact lists.
		MongoHandler mongo = DBHeplerFactory.create(NAME, MongoHandler.class);
		assertEquals("zdr", mongo.getDatabase().getName());
		assertTrue(mongo.createCollection("coll_capped"));
		assertTrue(mongo.createCollectionNoCapped("coll_plain"));
		assertTrue(mongo.collExist("coll_capped"));
		assertTrue(mongo.getAllCollections().containsAll(Arrays.asList("coll_capped", "coll_plain")));
		assertTrue(mongo.getCollNameByDatasources().containsAll(Arrays.asList("coll_capped", "coll_plain")));
		assertTrue(mongo.dropCollection("coll_plain"));
		assertFalse(mongo.collExist("coll_plain"));
		assertFalse(mongo.getAllCollections().contains("coll_plain"));
		// Dropping a collection that no longer exists is expected to return false rather than
		// throw.
		assertFalse(mongo.dropCollection("coll_plain"));
	}

	@Test
	void createsAndDropsIndexes() {
		MongoHandler mongo = fresh("mh_indexes");
		// Index creation on a collection that does not exist yet is expected to fail with false.
		assertFalse(mongo.createIndex("people", Arrays.asList("age")));
		mongo.createCollectionNoCapped("people");
		assertTrue(mongo.createIndex("people", Arrays.asList("age", "name")));
		// age is covered already, so only city gets an index
		assertTrue(mongo.createIndex("people", Arrays.asList("age", "city")));
		// Index names come back in creation order: the field list [age, name] became one compound
		// index named age_1_name_1, not two single-field indexes.
		assertEquals(Arrays.asList("_id_", "age_1_name_1", "city_1"), indexNames(mongo, "people"));
		// dropIndex takes index names as the server reports them, such as "city_1".
		assertTrue(mongo.dropIndex("people", Arrays.asList("city_1")));
		assertEquals(Arrays.asList("_id_", "age_1_name_1"), indexNames(mongo, "people"));
		// entries are index names, not field names
		assertFalse(mongo.dropIndex("people", Arrays.asList("age")));
	}

	@Test
	void insertsOneManyAndWithIndexFields() {
		MongoHandler mongo = fresh("mh_inserts");
		// Nested map, so the count below can match through the dotted path addr.city.
		Map<String, Object> one = map("name", "a", "addr", map("city", "x"));
		assertTrue(mongo.insert("one", one));
		assertEquals(1, mongo.getCount("one", map("addr.city", "x")));
		assertTrue(mongo.insert("many", Arrays.asList(map("n", 1), map("n", 2), map("n", 3))));
		assertEquals(3L, mongo.getCount("many"));
		// The list ["code"] names fields to index while inserting, and the check below expects a
		// "code_1" index on the new collection.
		assertTrue(mongo.insert("indexed", Arrays.asList(map("code", "c1"), map("code", "c2")), Arrays.asList("code"), false));
		assertEquals(2L, mongo.getCount("indexed"));
		assertTrue(indexNames(mongo, "indexed").contains("code_1"));
	}

	@Test
	void queriesCountsPagesAndSorts() {
		MongoHandler mongo = fresh("mh_queries");
		// Five documents n=1..5: odd holds 1, 3 and 5, even holds 2 and 4.
		for (int n = 1; n <= 5; n++) {
			mongo.insert("items", map("n", n, "group", n % 2 == 1 ? "odd" : "even"));
		}
		assertEquals(5L, mongo.getCount("items"));
		assertEquals(3, mongo.getCount("items", map("group", "odd")));
		// Sort {n:1}, empty query, page 2 of size 2: the first two documents are skipped, leaving
		// [3, 4], so pages count from 1.
		assertEquals(Arrays.asList(3, 4), values(mongo.getDataByPage("items", map("n", 1), new HashMap<>(), 2, 2), "n"));
		// Descending sort on n restricted to the odd group gives 5, 3, 1.
		assertEquals(Arrays.asList(5, 3, 1), values(mongo.getDataBySort("items", map("n", -1), map("group", "odd")), "n"));
		assertEquals(Arrays.asList(2, 4), values(mongo.find("items", map("group", "even")), "n"));
		// The odd group has three documents, so page 2 of size 2 holds only the last, n=5.
		assertEquals(Arrays.asList(5), values(mongo.findByPage("items", map("group", "odd"), 2, 2), "n"));
		// findById takes the string form of the generated _id.
		String id = mongo.find("items", map("n", 2)).get(0).get("_id").toString();
		assertEquals(2, mongo.findById("items", id).get("n"));
		assertTrue(mongo.isExits("items", map("n", 4)));
		assertFalse(mongo.isExits("items", map("n", 9)));
	}

	@Test
	void updatesManyOneAndById() {
		MongoHandler mongo = fresh("mh_updates");
		mongo.insert("items", Arrays.asList(map("k", "x", "v", 1), map("k", "x", "v", 2), map("k", "y", "v", 3)));
		// The plain update changes every match: both k=x documents get flag, which the count of 2
		// confirms.
		assertTrue(mongo.update("items", map("k", "x"), map("$set", map("flag", true))));
		assertEquals(2, mongo.getCount("items", map("flag", true)));
		// upsert and multi: every match is updated, a missing one is inserted
		mongo.update("items", map("k", "x"), map("$set", map("w", 1)), true, true);
		// No document has k=z, so the upsert inserts one, bringing the total to the 4 checked at
		// the end.
		mongo.update("items", map("k", "z"), map("$set", map("v", 9)), true, true);
		assertEquals(2, mongo.getCount("items", map("w", 1)));
		assertEquals(1, mongo.getCount("items", map("k", "z", "v", 9)));
		// A replacement map without an operator is accepted and reported as a change.
		assertTrue(mongo.updateOne("items", map("k", "y"), map("v", 4)));
		// nothing changes the second time
		assertFalse(mongo.updateOne("items", map("k", "y"), map("v", 4)));
		String id = mongo.find("items", map("k", "y")).get(0).get("_id").toString();
		assertTrue(mongo.updateById("items", id, map("v", 5)));
		assertEquals(5, mongo.findById("items", id).get("v"));
		// Three inserted documents plus the one upserted for k=z.
		assertEquals(4L, mongo.getCount("items"));
	}

	@Test
	void deletesByQueryAndById() {
		MongoHandler mongo = fresh("mh_deletes");
		mongo.insert("items", Arrays.asList(map("k", "a"), map("k", "a"), map("k", "b")));
		// Both "a" documents go in one call, leaving only "b".
		assertTrue(mongo.delete("items", map("k", "a")));
		assertEquals(Arrays.asList("b"), values(mongo.find("items", new HashMap<>()), "k"));
		String id = mongo.find("items", map("k", "b")).get(0).get("_id").toString();
		assertTrue(mongo.deleteById("items", id));
		// The id is already gone, so a second delete reports false.
		assertFalse(mongo.deleteById("items", id));
		assertEquals(0L, mongo.getCount("items"));
		// Deleting from a collection that does not exist is expected to return false.
		assertFalse(mongo.delete("missing", map("k", "a")));
	}

	@Test
	void countsValuesMostFrequentFirst() {
		MongoHandler mongo = fresh("mh_statistics");
		// Cities give x=3, y=2, z=1; kind is "main" for every city but z.
		for (String city : new String[] { "y", "x", "z", "x", "y", "x" }) {
			mongo.insert("people", map("city", city, "kind", city.equals("z") ? "other" : "main"));
		}
		// A seventh document with kind but no city: main reaches 6, and city gains no entry for
		// the missing field.
		mongo.insert("people", map("kind", "main"));
		Map<String, Map<String, String>> all = mongo.statistics("people", Arrays.asList("city", "kind"), new HashMap<>());
		// Values are rendered as "value=count" and ordered by descending count.
		assertEquals(Arrays.asList("x=3", "y=2", "z=1"), entries(all.get("city")));
		assertEquals(Arrays.asList("main=6", "other=1"), entries(all.get("kind")));
		// With the filter kind=main the single z document is excluded, so only x and y remain.
		Map<String, Map<String, String>> main = mongo.statistics("people", Arrays.asList("city"), map("kind", "main"));
		assertEquals(Arrays.asList("x=3", "y=2"), entries(main.get("city")));
	}

	@Test
	void dropsTheDatabase() {
		MongoHandler mongo = fresh("mh_drop");
		mongo.insert("a", map("n", 1));
		mongo.insert("b", map("n", 2));
		assertEquals(2, mongo.getAllCollections().size());
		// After the drop the database lists no collections, and counting in a vanished collection
		// gives 0 rather than an error.
		mongo.dropDatabase();
		assertTrue(mongo.getAllCollections().isEmpty());
		assertEquals(0L, mongo.getCount("a"));
	}

	@Test
	void emptyCollectionNameDoesNothing() {
		// Every call with an empty collection name is expected to return its empty or false result
		// instead of reaching the server.
		MongoHandler mongo = DBHeplerFactory.create(NAME, MongoHandler.class);
		assertFalse(mongo.createCollection(""));
		assertFalse(mongo.createCollectionNoCapped(""));
		assertFalse(mongo.collExist(""));
		assertFalse(mongo.dropCollection(""));
		assertFalse(mongo.createIndex("", Arrays.asList("n")));
		assertFalse(mongo.insert("", map("n", 1)));
		assertFalse(mongo.insert("", Arrays.asList(map("n", 1))));
		assertEquals(0, mongo.getCount("", new HashMap<>()));
		assertTrue(mongo.getDataByPage("", new HashMap<>(), new HashMap<>(), 1, 10).isEmpty());
		assertTrue(mongo.getDataBySort("", new HashMap<>(), new HashMap<>()).isEmpty());
		assertTrue(mongo.statistics("", Arrays.asList("n"), new HashMap<>()).isEmpty());
		assertFalse(mongo.delete("", new HashMap<>()));
		assertFalse(mongo.getAllCollections().contains(""));
	}

	@Test
	void wrongPasswordFailsOnFirstUse() {
		// Created first so the entry's configuration is in DataSourceCache for the lookup on the
		// next line.
		DBHeplerFactory.create(NAME, MongoHandler.class);
		Properties props = new Properties();
		// Copied into a new Properties so changing the password leaves the cached configuration as
		// it was.
		props.putAll(DataSourceCache.getDataSourceCfg(NAME));
		props.setProperty("password", "not-" + props.getProperty("password"));
		// Building the handler with the wrong password succeeds; the failure is expected only when
		// the first command runs.
		MongoHandler mongo = new MongoHandlerImpl(new DataSource(props).getDB("x"));
		MongoSecurityException e = assertThrows(MongoSecurityException.class, mongo::getAllCollections);
		// The security exception wraps the server's command error, whose code is checked here.
		assertEquals(18, ((MongoCommandException) e.getCause()).getErrorCode());
	}

	@Test
	void unknownDataSourceGivesNull() {
		// An unknown data source name yields null instead of an exception.
		assertNull(DBHeplerFactory.create("no_such_mongodb", MongoHandler.class));
	}

	@Test
	void aDestroyedConfigCacheStillServesItsClients() {
		// Makes sure the entry's configuration is loaded before the manager is destroyed.
		MongoDBFactory.create(NAME);
		Properties cfg = DataSourceCache.getDataSourceCfg(NAME);
		// Destroying the manager must not stop the factory from handing out a working handler for
		// the same name.
		DataSourceMananger.destroy();
		try {
			assertEquals("zdr", MongoDBFactory.create(NAME).getDatabase().getName());
		} finally {
			// Puts the configuration back so later tests still find the entry.
			DataSourceCache.putDataSourceCfg(cfg);
		}
	}

	/** A handler on an emptied database: a server found already running may hold earlier runs' data. */
	private static MongoHandler fresh(String dbName) {
		// Handler on the named database of the same entry; dropping that database first gives each
		// test an empty starting point.
		MongoHandler mongo = MongoDBFactory.create(NAME, dbName);
		mongo.getDB().drop();
		return mongo;
	}

	/**
	 * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last i + 1, and a non-String key throws ClassCastException.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * A document without the key contributes null to the list.
	 */
	private static List<Object> values(List<Map<String, Object>> docs, String key) {
		return docs.stream().map(d -> d.get(key)).collect(Collectors.toList());
	}

	/**
	 * Entry.toString gives "key=value", and the list keeps the map's own iteration order, so
	 * assertions on it also check that order.
	 */
	private static List<String> entries(Map<String, String> counts) {
		return counts.entrySet().stream().map(Object::toString).collect(Collectors.toList());
	}

	/**
	 * Reads the indexes straight from the driver collection, in the order listIndexes returns
	 * them.
	 */
	private static List<String> indexNames(MongoHandler mongo, String collName) {
		List<String> names = new ArrayList<>();
		for (Document index : mongo.getDB().getCollection(collName).listIndexes()) {
			names.add(index.getString("name"));
		}
		return names;
	}
}
