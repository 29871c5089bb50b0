/*
 * Converts a String-keyed Map into a MongoDB Document or a legacy DBObject, recursing into nested
 * Maps so each map level becomes the target type, while every other value, lists included, is
 * stored as it is.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

import org.bson.Document;

/**
 * Map与MongoDB文档之间的转换
 */
public class MongoUtils {

	private MongoUtils() {
	}

	/**
	 * Map转Document，嵌套的Map转为Document，List原样保留；map为null时返回null
	 */
	@SuppressWarnings("unchecked")
	public static Document changMap2Document(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		Document doc = new Document();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			// Only values that are themselves Maps recurse, so a Map held inside a List stays a
			// plain Map.
			doc.put(entry.getKey(), value instanceof Map ? changMap2Document((Map<String, Object>) value) : value);
		}
		return doc;
	}

	/**
	 * Map转DBObject，嵌套的Map转为DBObject，List原样保留；map为null时返回null
	 */
	@SuppressWarnings("unchecked")
	public static DBObject changMap2DBObj(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		BasicDBObject obj = new BasicDBObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			// Same rule as changMap2Document, each nested level becoming a BasicDBObject.
			obj.put(entry.getKey(), value instanceof Map ? changMap2DBObj((Map<String, Object>) value) : value);
		}
		return obj;
	}
}
