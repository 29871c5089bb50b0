/*
 * Runs the Test program's transfer and insertIntoMongo steps against real files and a local
 * MongoDB: transfer reads a tab-separated list of ID and picture number and copies matching
 * pictures from the 000, 001 and 002 folders into result as ID.png, and insertIntoMongo turns each
 * result file into a photo URL stored for its ID. The files are cleared before the class and again
 * after it.
 */
package com.welmerex.psd.seer.dbhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;
import com.welmerex.psd.seer.dbhelper.servers.LocalServers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Test.transfer and Test.insertIntoMongo. Their Windows paths are plain file names on Linux, made
 * in the working directory (the project root) and removed afterwards.
 */
class TestProgramTest {

	private static final String ROOT = "D:\\data\\0119sfzp\\";
	/**
	 * Every path the tests create; deleteQuietly removes folders with their contents and ignores
	 * paths that are missing.
	 */
	private static final List<String> NAMES = Arrays.asList("222222222.txt", "000", "001", "002", "result");
	private static final String COLL = "F_FakeMetis_USER_PHOTO";
	/**
	 * Prefix that insertIntoMongo is expected to put before each file name in PHOTO.
	 */
	private static final String URL = "http://files.example/uploadfile/20200120/result/";

	@BeforeAll
	static void startServer() throws Exception {
		// Clearing here as well keeps files left by an aborted earlier run out of the first test.
		LocalServers.startMongo();
		removeFiles();
	}

	@AfterAll
	static void removeFiles() {
		for (String name : NAMES) {
			FileUtils.deleteQuietly(new File(ROOT + name));
		}
	}

	@org.junit.jupiter.api.Test
	void transferCopiesMappedPicturesWith001Last() throws IOException {
		// Cleared again so files from the other test in this class cannot show up in result.
		FileUtils.deleteQuietly(new File(ROOT + "result"));
		// ID_A lists two pictures, P001 found in 000 and P101 found in 001; ID_C's P002 exists
		// only in 000.
		FileUtils.writeLines(new File(ROOT + "222222222.txt"),
				Arrays.asList("ID_A\tP001", "ID_A\tP101", "ID_B\tP201", "ID_C\tP002"));
		picture("000", "P001", "a from 000");
		picture("000", "P002", "c from 000");
		// P999 has no line in the list, so nothing may be copied from it.
		picture("000", "P999", "not listed");
		picture("001", "P101", "a from 001");
		picture("002", "P201", "b from 002");
		// The output folder exists before transfer runs.
		new File(ROOT + "result").mkdir();

		Test.transfer();

		File result = new File(ROOT + "result");
		// TreeSets make the check independent of File.list order; exactly three names means P999
		// gave nothing and ID_A's two pictures gave one file.
		assertEquals(new TreeSet<>(Arrays.asList("ID_A.png", "ID_B.png", "ID_C.png")), new TreeSet<>(Arrays.asList(result.list())));
		// ID_A holds the 001 content, so the 001 copy is written after the 000 copy and replaces
		// it.
		assertEquals("a from 001", FileUtils.readFileToString(new File(result, "ID_A.png"), StandardCharsets.UTF_8));
		assertEquals("b from 002", FileUtils.readFileToString(new File(result, "ID_B.png"), StandardCharsets.UTF_8));
		// ID_C takes the 000 content, 000 being the only folder that holds P002.
		assertEquals("c from 000", FileUtils.readFileToString(new File(result, "ID_C.png"), StandardCharsets.UTF_8));
	}

	@org.junit.jupiter.api.Test
	void insertIntoMongoAddsNewIdsAndFillsEmptyPhotoLists() throws IOException {
		MongoHandler mongo = DBHeplerFactory.create("dft_zdr_mongodb", MongoHandler.class);
		// Documents from earlier runs are removed so each later find returns exactly one.
		for (String id : Arrays.asList("NEW1", "EMPTY1", "FULL1")) {
			mongo.delete(COLL, query(id));
		}
		// EMPTY1 has an empty PHOTO list and an extra NAME field; FULL1 already has a photo.
		Map<String, Object> empty = query("EMPTY1");
		empty.put("PHOTO", Collections.emptyList());
		empty.put("NAME", "kept");
		Map<String, Object> full = query("FULL1");
		full.put("PHOTO", Arrays.asList("http://old/FULL1.png"));
		mongo.insert(COLL, Arrays.asList(empty, full));
		File result = new File(ROOT + "result");
		// result is rebuilt with one file per ID, each file containing its ID.
		FileUtils.deleteQuietly(result);
		for (String id : Arrays.asList("NEW1", "EMPTY1", "FULL1")) {
			FileUtils.writeStringToFile(new File(result, id + ".png"), id, StandardCharsets.UTF_8);
		}
		// Seconds, the unit the CAPTURE_TIME check compares against.
		long before = System.currentTimeMillis() / 1000;

		Test.insertIntoMongo();

		// NEW1 had no document, so one must be created with the URL list, P_TYPE IDNO, ISFINISH 1
		// and a CAPTURE_TIME no earlier than before.
		Map<String, Object> added = only(mongo, "NEW1");
		assertEquals(Arrays.asList(URL + "NEW1.png"), added.get("PHOTO"));
		assertEquals("IDNO", added.get("P_TYPE"));
		assertEquals("1", added.get("ISFINISH"));
		assertTrue((Long) added.get("CAPTURE_TIME") >= before);
		// EMPTY1 is updated in place: PHOTO gets the URL, ISFINISH becomes 1 and NAME is kept.
		Map<String, Object> filled = only(mongo, "EMPTY1");
		assertEquals(Arrays.asList(URL + "EMPTY1.png"), filled.get("PHOTO"));
		assertEquals("1", filled.get("ISFINISH"));
		assertEquals("kept", filled.get("NAME"));
		// A non-empty PHOTO list is left as it was, and no ISFINISH is added.
		Map<String, Object> untouched = only(mongo, "FULL1");
		assertEquals(Arrays.asList("http://old/FULL1.png"), untouched.get("PHOTO"));
		assertFalse(untouched.containsKey("ISFINISH"));
	}

	private static void picture(String dir, String picno, String content) throws IOException {
		FileUtils.writeStringToFile(new File(ROOT + dir, picno + ".jpg"), content, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> query(String id) {
		Map<String, Object> query = new HashMap<>();
		query.put("ID", id);
		return query;
	}

	/**
	 * Fails, with the ID in the message, unless exactly one document matches.
	 */
	private static Map<String, Object> only(MongoHandler mongo, String id) {
		List<Map<String, Object>> docs = mongo.find(COLL, query(id));
		assertEquals(1, docs.size(), id);
		return docs.get(0);
	}
}
