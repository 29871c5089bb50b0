/*
 * Static helpers over a Hadoop FileSystem: one gathers matching data files beneath a directory
 * tree, the other removes a path. The private constructor keeps the class from being instantiated.
 */
package com.welmerex.psd.seer.dbhelper.hdfshelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类名称：HdfsUtil
 */
public class HdfsUtil {

    private final static Logger log = LoggerFactory.getLogger(HdfsUtil.class);

    private HdfsUtil() {
    }

    /**
     * 从hdfs上获取以fileprefix 开头的所有文件
     * 
     * @param fs
     * @param hdfsDir 获取的目标目录
     * @param fileprefix 文件名前置
     * @return hdfs文件路径列表，例如：hdfs://nameservice/user/hive/warehouse/dfp.db/udc_rel_path/report_thnc_cnt
     * @throws IOException
     */
    public static List<Path> getFileListFromHdfs(FileSystem fs, String hdfsDir, String fileprefix) throws IOException {
        // A missing directory is logged and yields an empty list instead of an exception.
        List<Path> fileList = new ArrayList<Path>();
        // 判断指定的路径是否存在
        Path hdfsPath = new Path(hdfsDir);
        if (!fs.exists(hdfsPath)) {
            log.error("path {} does not exist,please check!", hdfsDir);
            return fileList;
        }
        FileStatus[] statuss = fs.listStatus(hdfsPath);

        // 将目标目录下所有文件的路径存入集合
        for (FileStatus status : statuss) {
            Path statusPath = status.getPath();
            if (status.isFile()&& statusPath.getName().startsWith(fileprefix)) {
                if (status.getLen() > 0) {// hdfs文件大小为0，不处理
                	log.debug("取到合法的hdfs文件: {}", statusPath);
                    fileList.add(statusPath);
                } else if(log.isDebugEnabled()) {
                	log.debug("hdfs文件大小为0：{}", statusPath);
                }
            }
            if (status.isDirectory()) {
                // The recursive call receives only the path part of the URI, so scheme and
                // authority are dropped and the child path is resolved against the same fs.
                fileList.addAll(getFileListFromHdfs(fs, status.getPath().toUri().getPath(), fileprefix));
            }
        }
        return fileList;
    }

    /**
     * 删除目录或者文件
     * 
     * @param fs
     * @param strPath
     * @throws IOException
     */
    public static void delete(FileSystem fs, String strPath) throws IOException {
        // Null or empty paths and paths that do not exist are ignored without error; an existing
        // directory is removed together with its contents because the recursive flag is true.
        if (strPath == null || strPath.isEmpty()) {
            return;
        }
        Path path = new Path(strPath);
        if (fs.exists(path)) {
            boolean success = fs.delete(path, true);
            if (!success)
                throw new IllegalAccessError("delete failed. path" + strPath);
        }
    }

}
