/*
 * One-off data loading utilities for a photo collection. transfer copies picture files into a
 * result folder, renamed by identity number, and insertIntoMongo then records each renamed file in
 * a MongoDB collection. The two are meant to run in that order, since the second derives record
 * IDs from the names the first produces; main runs only the insert step. Existing records get a
 * photo list only if they have none, while new records are collected and inserted in one batch at
 * the end.
 */
package com.welmerex.psd.seer.dbhelper;

import com.welmerex.psd.seer.dbhelper.mongohelper.handler.MongoHandler;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 类名称：Test
 */
public class Test {

	private static final Logger log = LoggerFactory.getLogger(Test.class);
	public static void main(String[] args) throws IOException {
		
		insertIntoMongo();
	}
	
	/**
	 * Each file name up to its first dot becomes the record ID, e.g. a file named X123.png gives
	 * ID X123, which is then looked up with an equality query.
	 */
	public static void insertIntoMongo(){
		
		MongoHandler create = DBHeplerFactory.create("dft_zdr_mongodb", MongoHandler.class);
		
		File resultFile = new File("D:\\data\\0119sfzp\\result");
		File[] files = resultFile.listFiles();
		List<Map<String,Object>> dataObjs = Lists.newArrayList();
		for(File file : files){
			
			Map<String,Object> query = Maps.newHashMap();
			String id = file.getName().split("\\.")[0];
			query.put("ID", id);
			int count = create.getCount("F_FakeMetis_USER_PHOTO", query);
			
			// An existing record is fetched with page arguments 1 and 1 so only one document comes
			// back, and it is updated only when its PHOTO list is missing or empty, so photos
			// already recorded are never replaced.
			if(count > 0){
				
				List<Map<String, Object>> dataByPage = create.getDataByPage("F_FakeMetis_USER_PHOTO", Maps.newHashMap(), query, 1, 1);
				if(CollectionUtils.isNotEmpty(dataByPage)){
					Map<String, Object> map = dataByPage.get(0);
					List<String> photos = (List<String>) map.get("PHOTO");
					if(CollectionUtils.isEmpty(photos)){
						photos = Lists.newArrayList();
						photos.add("http://files.example/uploadfile/20200120/result/" + file.getName());
						Map<String,Object> dataMap = Maps.newHashMap();
						dataMap.put("ID", id);
						dataMap.put("P_TYPE", "IDNO");
						dataMap.put("ISFINISH", "1");
						dataMap.put("PHOTO", photos);
						Map<String,Object> setValueMap = Maps.newHashMap();
						// Wrapping the fields in $set changes only these fields and leaves the
						// record's other fields as they are; the two true flags are passed
						// straight to the handler's update.
						setValueMap.put("$set", dataMap);
						create.update("F_FakeMetis_USER_PHOTO", query, setValueMap, true, true);
					}
					
				}
			}else{
			
				Map<String,Object> dataMap = Maps.newHashMap();
				dataMap.put("ID", id);
				dataMap.put("P_TYPE", "IDNO");
				dataMap.put("ISFINISH", "1");
				// Capture time is stored in whole seconds, since the millisecond clock is divided
				// by 1000.
				dataMap.put("CAPTURE_TIME", System.currentTimeMillis()/1000);
				
				List<String> photos = Lists.newArrayList();
				photos.add("http://files.example/uploadfile/20200120/result/" + file.getName());
				dataMap.put("PHOTO", photos);
				dataObjs.add(dataMap);
			}
		}
		
		// Inserting is skipped for an empty batch, so a run where every file already has a record
		// performs only updates.
		if(CollectionUtils.isNotEmpty(dataObjs))
			create.insert("F_FakeMetis_USER_PHOTO", dataObjs);
	}
	
	/**
	 * Builds a picture-number to identity-number map from a tab-separated file whose first column
	 * is the identity number and second the picture number; a repeated picture number keeps the
	 * last line's identity number. Example: the line A7, tab, P9 maps P9 to A7, so P9.jpg is later
	 * copied as A7.png.
	 */
	public static void transfer() throws IOException{
		File file = new File("D:\\data\\0119sfzp\\222222222.txt");
		List<String> readLines = FileUtils.readLines(file);
		Map<String, String> dataMap = Maps.newHashMap();
		for(String line : readLines){
			String[] splits = line.split("\t");
			String idno = splits[0];
			String picno = splits[1];
			
			dataMap.put(picno, idno);
		}
		
		File dir000 = new File("D:\\data\\0119sfzp\\000");
		File dir001 = new File("D:\\data\\0119sfzp\\001");
		File dir002 = new File("D:\\data\\0119sfzp\\002");
		
		File[] files000 = dir000.listFiles();
		File[] files001 = dir001.listFiles();
		File[] files002 = dir002.listFiles();
		
		File resultFile = new File("D:\\data\\0119sfzp\\result");
		
		for(File picFile : files000){
			String filename = picFile.getName();
			String[] split = filename.split("\\.");
			String picno = split[0];
			String idno = dataMap.get(picno);
			log.info("idno: {}, picno: {}", idno, picno);
			if(StringUtils.isNotBlank(idno)){
				FileUtils.copyFile(picFile, new File(resultFile, idno + ".png"));
			}
		}

		// Folders are processed 000, then 002, then 001, and copyFile replaces an existing target,
		// so when two folders yield the same identity number the later folder's picture is the one
		// kept.
		for(File picFile : files002){
			String filename = picFile.getName();
			String[] split = filename.split("\\.");
			String picno = split[0];
			String idno = dataMap.get(picno);
			log.info("idno: {}, picno: {}", idno, picno);
			if(StringUtils.isNotBlank(idno)){
				FileUtils.copyFile(picFile, new File(resultFile, idno + ".png"));
			}
		}
		
		for(File picFile : files001){
			String filename = picFile.getName();
			String[] split = filename.split("\\.");
			String picno = split[0];
			String idno = dataMap.get(picno);
			log.info("idno: {}, picno: {}", idno, picno);
			if(StringUtils.isNotBlank(idno)){
				FileUtils.copyFile(picFile, new File(resultFile, idno + ".png"));
			}
		}
		
	}
}
