/*
 * Holds one Hadoop FileSystem handle and the Configuration it was built from, for use by readers
 * and utilities. The Properties constructor takes the whole configuration XML text from the
 * property xml, loads it as a Configuration resource and opens the file system that configuration
 * names. A failure during setup is logged rather than thrown, which leaves both getters returning
 * null.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：HdfsFileSystem
 *
 */
public class HdfsFileSystem {

	private static final Logger log = LoggerFactory.getLogger(HdfsFileSystem.class);

	private FileSystem _fs = null;

	private Configuration _fs_conf = null;

	public HdfsFileSystem() {
	}

	public HdfsFileSystem(Properties cfg) {

		String xml = cfg.getProperty("xml");
		// The XML arrives as text in memory rather than as a file, so it is wrapped in a byte
		// stream that Configuration.addResource can read.
		InputStream xmlInputStream = new ByteArrayInputStream(xml.getBytes());
		
		try{
			this.init(xmlInputStream);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void init(InputStream xmlInputStream) throws Exception {
		
		log.info("==========>begin to init hdfs ...");
		try {
			
			_fs_conf = new Configuration();
			_fs_conf.addResource(xmlInputStream);
			_fs = FileSystem.get(_fs_conf);

			log.info("init hdfs successfully.");
			
		} catch (Exception e) {
			throw e;
		}
		
	}

	private void init(String hdfs_site) throws Exception {
		
		log.info("==========>begin to init hdfs ...");
		try {
			
			_fs_conf = new Configuration();
			_fs_conf.addResource(this.getFileInputStream(hdfs_site));
			_fs = FileSystem.get(_fs_conf);

			log.info("init hdfs successfully.");
			
		} catch (Exception e) {
			throw e;
		}
		
	}

	/**
	 * Looks on the local file system first and falls back to the classpath, so a relative name
	 * such as hdfs-site.xml is found in either place; a name found in neither raises an exception.
	 */
	private InputStream getFileInputStream(String filePath) throws Exception {
		InputStream stream = null;
		File file = new File(filePath);
		if (file.exists()) {
			stream = new FileInputStream(filePath);
		} else {
			stream = HdfsFileSystem.class.getClassLoader().getResourceAsStream(filePath);
		}
		if (stream == null) {
			throw new Exception("file does not exist,file: " + filePath);
		}
		return stream;
	}
	
	public FileSystem get_fs() {
		return _fs;
	}

	public Configuration get_fs_conf() {
		return _fs_conf;
	}
}
