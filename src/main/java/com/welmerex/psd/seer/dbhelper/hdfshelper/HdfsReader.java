/*
 * Reads text lines in batches from one HDFS file at a time through a shared HdfsFileSystem.
 * initFile must be called first to open a file; readData then returns up to the requested number
 * of lines per call and closes the file itself at end of file. Both public methods are
 * synchronized, so one instance can be shared by threads that together consume a single file.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.LineReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：HdfsReader
 *
 */
public class HdfsReader {

	private static final Logger log = LoggerFactory.getLogger(HdfsReader.class);
	
	private HdfsFileSystem _fs = null;

	private LineReader _line_reader = null;

	private FSDataInputStream _input_stream = null;

	/**
	 * True while no file is open for reading: set at construction and at end of file, cleared by a
	 * successful initFile.
	 */
	private boolean _reader_status = true;

	public HdfsReader(HdfsFileSystem fs) {
		_fs = fs;
	}

	/**
	 * @Description: 打开并初始化hdfs文件，在读到文件尾后如果还需读取同一文件，需要重新初始化
	 * @param file_path
	 *            hdfs文件路径
	 */
	public synchronized boolean initFile(Path file_path) {

		try {
			
			// The same reader can be reused; each call closes any open file and opens a fresh stream
			// on the given path.
			if (_fs == null) {
				log.error("hdfs文件操作句柄尚未初始化!");
				return false;
			} 
			
			if (!_fs.get_fs().exists(file_path)) {
				log.error("hdfs文件：[" + file_path.toString() + "] 不存在!");
				return false;
			}

			// Any stream left from an earlier file is closed before the new one takes its place,
			// so switching files partway through a read does not leak a stream.
			closeFileStream();
			_input_stream = _fs.get_fs().open(file_path);
			_line_reader = new LineReader(_input_stream, _fs.get_fs_conf());
			_reader_status = false;
			return true;
			
		} catch (Exception e) {
			log.error("开启hdfs读取异常!", e);
			return false;
		}
	}

	/**
	 * @Description: 从当前文件读取至多batch_num行，读到文件尾时关闭文件
	 * @param batch_num
	 * @return
	 */
	public synchronized List<String> readData(int batch_num) {
		// With no open file, as before initFile or after end of file, every call returns an empty
		// list, which callers use as the stop signal.
		if (_reader_status && _input_stream == null
				&& _line_reader == null) {
			return Collections.emptyList();
		}

		List<String> data_list = new ArrayList<String>();

		try {
			
			Text line = new Text();
			
			// Stops at batch_num lines or at end of file, whichever comes first; a batch_num of
			// zero or less returns an empty list without reading. Example: a 5-line file read with
			// batch 2 gives 2, 2, then 1 lines, and the next call returns empty.
			while (data_list.size() < batch_num) {
				if(_line_reader.readLine(line) <= 0){
					_reader_status = true;
					closeFileStream();
					return data_list;
				}else{
					data_list.add(line.toString());
				}
			}
			
		} catch (Exception e) {
			// A read error keeps the lines gathered so far and returns them, and the file stays
			// open.
			log.error("读取文件异常!", e);
		}
		
		return data_list;
	}

	private void closeFileStream() {
		try {
			if(_input_stream != null) {
				_input_stream.close();
				_input_stream = null;
			}
			if(_line_reader != null) {
				_line_reader.close();
				_line_reader = null;
			}
		} catch (IOException e) {
			log.error("closeFileStream() failed.", e);
		}
	}
}
