/*
 * Resolves a configured HDFS connection name to a shared HdfsFileSystem. create normalises the
 * name, asks DataSourceManager to initialise the connection for it and then returns the instance
 * DataSourceCache holds under that same name. main is a manual check that reads two part files and
 * lists the part-r files under a directory.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper;

import com.welmerex.psd.seer.dbhelper.hdfshelper.datasource.DataSourceCache;
import com.welmerex.psd.seer.dbhelper.hdfshelper.datasource.DataSourceManager;

import java.util.List;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：HdfsSystemFactory
 *
 */
public class HdfsSystemFactory {

	private static final Logger log = LoggerFactory.getLogger(HdfsSystemFactory.class);
	
	public static HdfsFileSystem create(String hdfsname) {
		// Names are matched ignoring case and surrounding spaces because both the initialisation
		// and the cache lookup use this lowered, trimmed form, e.g. " Common_HDFS" becomes
		// "common_hdfs".
		hdfsname = hdfsname.toLowerCase().trim();

		if (log.isDebugEnabled()) log.debug("hdfsname {} is init", hdfsname);

		// 初始化数据源
		DataSourceManager.initConnectionProvider(hdfsname);
		
		// 从缓存中获取数据源
		return DataSourceCache.getHdfsSystemClient(hdfsname);
	}
	
	public static void main(String[] args) throws Exception {
		
		HdfsFileSystem instance = HdfsSystemFactory.create("common_dxgk_hdfs");
		HdfsReader hdfsReader = new HdfsReader(instance);

		Path path = new Path("/ywdx_datacenter/swtmp/ZDR_GT_RESULT/1565749725_1568341725/part-r-00002-f6a82c75-59f9-4ec9-b829-b06d2837d2c9");
        hdfsReader.initFile(path);
        // With batch size 1 the file is printed line by line, and the first empty batch means end
        // of file and ends the loop.
        while (true) {
            List<String> dataList = hdfsReader.readData(1);
            if (dataList.isEmpty()) {
                System.err.println("datalist is empty");
                break;
            }
            for (String line : dataList) {
                try {
                    System.out.println(line);
                } catch (Exception e) {
                }
            }
        }
        Path path2 = new Path("/ywdx_datacenter/swtmp/ZDR_GT_RESULT/1565749725_1568341725/part-r-00001-f6a82c75-59f9-4ec9-b829-b06d2837d2c9");
        // The same reader serves the second file because initFile reopens it on the new path.
        hdfsReader.initFile(path2);
        List<String> dataList = hdfsReader.readData(50);
        System.err.println("datalist is empty=====" + dataList);
        List<Path> fileListFromHdfs = HdfsUtil.getFileListFromHdfs(instance.get_fs(), "/ywdx_datacenter/swtmp/ZDR_GT_RESULT/",
                "part-r");
        System.err.println(fileListFromHdfs);
		
	}

}
