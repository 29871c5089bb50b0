/*
 * Runs HdfsReader and HdfsUtil against a local single-node HDFS reached through the
 * common_dxgk_hdfs data source; DIR is deleted recursively once before the tests, and write
 * creates or overwrites a file holding UTF-8 text.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmerex.psd.seer.dbhelper.DBHeplerFactory;
import com.welmerex.psd.seer.dbhelper.servers.LocalServers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HdfsReader and HdfsUtil against the local one-node HDFS, in a folder of their own. */
class HdfsTest {

	private static final String DIR = "/dbhelper-hdfs-test";

	private static FileSystem fs;

	@BeforeAll
	static void startHdfs() throws Exception {
		LocalServers.startHdfs();
		// The Hadoop FileSystem is taken from the facade's handle so the tests can create and
		// inspect files directly.
		fs = DBHeplerFactory.create("common_dxgk_hdfs", HdfsFileSystem.class).get_fs();
		// The recursive delete clears a previous run's files; a missing DIR is not an error.
		fs.delete(new Path(DIR), true);
	}

	private static Path write(String path, String text) throws IOException {
		Path file = new Path(DIR + path);
		// Overwrite true lets tests rewrite a path, and closing the stream completes the file
		// before anything reads it.
		try (FSDataOutputStream out = fs.create(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static HdfsReader reader() {
		// A new reader for each test, so no read position is shared between tests.
		return new HdfsReader(HdfsSystemFactory.create("common_dxgk_hdfs"));
	}

	@Test
	void readsFileInBatchesThenEmpty() throws Exception {
		HdfsReader reader = reader();
		assertTrue(reader.initFile(write("/batches.txt", "a\nb\nc\nd\ne\n")));

		// readData(n) returns up to n lines and continues where the last call stopped: five lines
		// in batches of 2 give 2, 2 and 1.
		assertEquals(List.of("a", "b"), reader.readData(2));
		assertEquals(List.of("c", "d"), reader.readData(2));
		assertEquals(List.of("e"), reader.readData(2));
		// Once the file is used up, the reader returns an empty list rather than null.
		assertEquals(List.of(), reader.readData(2));
	}

	@Test
	void missingFileIsNotOpenedAndReadsEmpty() {
		HdfsReader reader = reader();

		// initFile reports false for a missing path, and reading afterwards gives an empty list
		// instead of throwing.
		assertFalse(reader.initFile(new Path(DIR + "/missing.txt")));
		assertEquals(List.of(), reader.readData(10));
	}

	@Test
	void initFileAgainReadsFromTheStart() throws Exception {
		HdfsReader reader = reader();
		Path file = write("/reopen.txt", "one\ntwo\nthree\n");
		reader.initFile(file);
		assertEquals(List.of("one"), reader.readData(1));

		// Opening the same file again starts over: after one line was read, the next read returns
		// all three.
		assertTrue(reader.initFile(file));
		assertEquals(List.of("one", "two", "three"), reader.readData(10));
	}

	@Test
	void listsNonEmptyPrefixedFilesInSubfolders() throws Exception {
		// Setup: a matching file, an empty matching file, _SUCCESS, a matching file in a subfolder
		// and one that does not match.
		write("/list/part-r-00000", "x\n");
		write("/list/part-r-00001", "");
		write("/list/_SUCCESS", "x\n");
		write("/list/sub/part-r-00002", "y\n");
		write("/list/sub/other", "y\n");

		// Expected: only non-empty files whose names start with part-r, taken from the folder and
		// its subfolders, so part-r-00001 drops out for being empty.
		List<Path> found = HdfsUtil.getFileListFromHdfs(fs, DIR + "/list", "part-r");

		// Comparing only the URI path drops the scheme and host that the filesystem puts on
		// returned paths.
		Set<String> names = found.stream().map(p -> p.toUri().getPath()).collect(Collectors.toSet());
		assertEquals(Set.of(DIR + "/list/part-r-00000", DIR + "/list/sub/part-r-00002"), names);
		// The size check catches duplicates the set would hide.
		assertEquals(2, found.size());
		// A missing folder gives an empty list, not an exception.
		assertEquals(List.of(), HdfsUtil.getFileListFromHdfs(fs, DIR + "/no-such-folder", "part-r"));
	}

	@Test
	void deleteRemovesFolderWithContentsAndIgnoresMissingPath() throws Exception {
		write("/gone/a.txt", "a\n");
		write("/gone/sub/b.txt", "b\n");

		// Removes the folder together with its file and subfolder.
		HdfsUtil.delete(fs, DIR + "/gone");
		// Deleting a path that does not exist must not throw.
		HdfsUtil.delete(fs, DIR + "/never-there");

		assertFalse(fs.exists(new Path(DIR + "/gone")));
		assertFalse(fs.exists(new Path(DIR + "/never-there")));
	}
}
