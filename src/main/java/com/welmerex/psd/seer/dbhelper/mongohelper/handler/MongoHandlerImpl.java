/*
 * Wraps one MongoDatabase, given to the constructor, behind a map-based API for collections,
 * indexes, queries, inserts, updates, deletes and per-field value counts. Caller maps are turned
 * into BSON Documents by MongoUtils before they reach the driver. Read results are copied back
 * into plain maps. The insert overloads check that the collection exists and create it if needed,
 * capped or uncapped, and one of them also adds indexes before any document is written. Every
 * method works through the single db field, so all of them act on the same database.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper.handler;

import com.welmerex.psd.seer.common.utils.StringUtils;
import com.welmerex.psd.seer.dbhelper.mongohelper.utils.MongoUtils;
import com.mongodb.DBObject;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoHandlerImpl implements MongoHandler {

    /**
     * Only meaningful if the interface makes the handler Serializable; the db field below is
     * transient, so the database reference is not written by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(MongoHandlerImpl.class);

    /**
     * Size cap in megabytes for collections created here: 15 * 1024 * 1024 = 15,728,640 bytes.
     */
    private static final int STORE_SIZE = 15;
    private transient MongoDatabase db;

    /**
     * The database is stored as given and used by every method; a null db only fails once a method
     * touches it.
     */
    public MongoHandlerImpl(MongoDatabase db) {
        this.db = db;
    }

    @Override
    public MongoDatabase getDB() {
        return db;
    }

    @Override
    public boolean collExist(String collName) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return false;
        }
        MongoIterable<String> names = db.listCollectionNames();
        for (String _collName : names) {
            if (collName.equals(_collName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public boolean createCollection(String collName) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return false;
        }
        MongoDatabase db = getDB();
        // A cheap unlocked check first, so the common case of an existing collection never takes
        // the monitor.
        boolean isCollExist = collExist(collName);
        if (!isCollExist) {
            CreateCollectionOptions option = new CreateCollectionOptions();
            option.capped(true);
            option.sizeInBytes(STORE_SIZE * 1024 * 1024);
            // The monitor is the interned name, so calls for equal names are serialized, and the
            // name is checked again inside it before it is created.
            synchronized (collName.intern()) {
                if (!collExist(collName)) db.createCollection(collName, option);
            }
        }
        flag = true;
        return flag;
    }

    @Override
    public boolean createCollectionNoCapped(String collName) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return false;
        }
        MongoDatabase db = getDB();
        boolean isCollExist = collExist(collName);
        if (!isCollExist) {
            CreateCollectionOptions option = new CreateCollectionOptions();
            option.capped(false);
            option.sizeInBytes(STORE_SIZE * 1024 * 1024);
            synchronized (collName.intern()) {
                if (!collExist(collName)) db.createCollection(collName, option);
            }
        }
        flag = true;
        return flag;
    }

    @Override
    public boolean createIndex(String collName, List<String> indexFields) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return flag;
        }
        if (indexFields == null || indexFields.size() <= 0) {
            return flag;
        }
        boolean isCollExist = collExist(collName);
        if (!isCollExist) {
            return flag;
        }
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        // The index listing is iterated again for every field below, so each field costs another
        // server round trip.
        ListIndexesIterable<Document> indexColl = dbColl.listIndexes();
        Document docu = new Document();
        for (String fieldName : indexFields) {
            if (fieldName == null || fieldName.equals("")) {
                continue;
            }
            boolean exist = false;
            if (indexColl != null) {
                MongoCursor<Document> mon = indexColl.iterator();
                while (mon.hasNext()) {
                    Document indexDoc = mon.next();
                    Document keyDoc = (Document) indexDoc.get("key");
                    // A field counts as covered if it appears anywhere in an existing index key,
                    // including as a later member of a compound index.
                    if (keyDoc.containsKey(fieldName)) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                docu.append(fieldName, 1);
            }
        }
        // Skips the create call when every field was blank or already covered.
        if (docu.size() > 0) {
            dbColl.createIndex(docu);
        }
        flag = true;
        return flag;
    }

    @Override
    public boolean dropCollection(String collName) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return false;
        }
        boolean isCollExist = collExist(collName);
        if (!isCollExist) {
            return false;
        }
        try {
            db.getCollection(collName).drop();
            flag = true;
        } catch (Exception e) {
            log.error(String.format("drop collections %s is error, %s", collName, e.getMessage()));
        }
        return flag;
    }

    @Override
    public boolean dropIndex(String collName, List<String> indexFields) {
        boolean flag = false;
        if (collName == null || collName.equals("")) {
            return flag;
        }
        if (indexFields == null || indexFields.size() <= 0) {
            return flag;
        }
        boolean isCollExist = collExist(collName);
        if (!isCollExist) {
            return flag;
        }
        try {
            MongoCollection<Document> dbColl = db.getCollection(collName);
            for (String fieldName : indexFields) {
                if (fieldName == null || fieldName.equals("")) {
                    continue;
                }
                dbColl.dropIndex(fieldName);
            }
            flag = true;
        } catch (Exception e) {
            log.error("Error", e);
        }
        return flag;
    }

    @Override
    public int getCount(String collName, Map<String, Object> queryMap) {
        long count = 0;
        if (StringUtils.isEmptyString(collName)) {
            return 0;
        }
        if (queryMap == null) {
            return 0;
        }
        Document query = MongoUtils.changMap2Document(queryMap);
        if (collName == null || collName.equals("")) {
            return 0;
        }

        if (query == null) {
            query = new Document();
        }
        MongoCollection<Document> dbColl = db.getCollection(collName);
        count = dbColl.count(query);
        // The long count is narrowed through its string form, so a count above Integer.MAX_VALUE
        // raises NumberFormatException instead of wrapping around.
        return Integer.parseInt(String.valueOf(count));
    }

    @Override
    public List<Map<String, Object>> getDataByPage(String collName, Map<String, Object> sortMap, Map<String, Object> queryMap,
            int pageNum, int pageSize) {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        if (StringUtils.isEmptyString(collName) || pageNum <= 0 || pageSize <= 0) {
            return dataList;
        }
        Document query = MongoUtils.changMap2Document(queryMap);

        Document sort = MongoUtils.changMap2Document(sortMap);
        MongoCollection<Document> dbColl = db.getCollection(collName);
        // Number of documents to skip before this page. Example: pageNum 3 and pageSize 20 skip 40
        // and return documents 41 to 60 of the sorted result.
        int preCount = pageSize * (pageNum - 1);
        FindIterable<Document> result = dbColl.find(query).sort(sort).skip(preCount).limit(pageSize);
        for (Document d : result) {
            Map<String, Object> docMap = new HashMap<String, Object>();
            Set<String> set = d.keySet();
            for (String key : set) {
                docMap.put(key, d.get(key));
            }
            dataList.add(docMap);
        }
        return dataList;
    }

    @Override
    public List<Map<String, Object>> getDataBySort(String collName, Map<String, Object> sortMap, Map<String, Object> queryMap) {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        if (StringUtils.isEmptyString(collName)) {
            return dataList;
        }
        Document query = MongoUtils.changMap2Document(queryMap);

        Document sort = MongoUtils.changMap2Document(sortMap);
        if (collName == null || collName.equals("")) {
            return dataList;
        }
        MongoCollection<Document> dbColl = db.getCollection(collName);
        FindIterable<Document> result = dbColl.find(query).sort(sort);
        for (Document d : result) {
            Map<String, Object> docMap = new HashMap<String, Object>();
            Set<String> set = d.keySet();
            for (String key : set) {
                docMap.put(key, d.get(key));
            }
            dataList.add(docMap);
        }
        return dataList;
    }

    @Override
    public boolean insert(String collName, List<Map<String, Object>> dataObjs) {
        boolean flag = false;
        if (StringUtils.isEmptyString(collName)) {
            return flag;
        }
        // The empty-list guard matters because insertMany rejects an empty list.
        if (dataObjs == null || dataObjs.size() <= 0) {
            return flag;
        }

        boolean collExist = collExist(collName);
        if (!collExist) {
            createCollectionNoCapped(collName);
        }
        List<Document> objList = new ArrayList<Document>();
        for (Map<String, Object> dataObj : dataObjs) {
            Document obj = MongoUtils.changMap2Document(dataObj);
            objList.add(obj);
        }
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        dbColl.insertMany(objList);

        return true;
    }

    @Override
    public boolean insert(String collName, List<Map<String, Object>> dataObjs, boolean iscapped) {
        boolean flag = false;
        if (StringUtils.isEmptyString(collName)) {
            return flag;

        }
        if (dataObjs == null || dataObjs.size() <= 0) {
            return flag;
        }

        boolean collExist = collExist(collName);
        if (!collExist) {
            if (iscapped) {
                createCollection(collName);
            } else {
                createCollectionNoCapped(collName);
            }
        }
        List<Document> objList = new ArrayList<Document>();
        for (Map<String, Object> dataObj : dataObjs) {
            Document obj = MongoUtils.changMap2Document(dataObj);
            objList.add(obj);
        }
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        dbColl.insertMany(objList);
        return true;
    }

    @Override
    public boolean insert(String collName, List<Map<String, Object>> dataObjs, List<String> indexFields, boolean iscapped) {
        boolean flag = false;
        if (StringUtils.isEmptyString(collName)) {
            return flag;
        }
        if (dataObjs == null || dataObjs.size() <= 0) {
            return flag;
        }
        boolean collExist = collExist(collName);
        if (!collExist) {
            if (iscapped) {
                createCollection(collName);
            } else {
                createCollectionNoCapped(collName);
            }
        }
        createIndex(collName, indexFields);
        List<Document> objList = new ArrayList<Document>();
        for (Map<String, Object> dataObj : dataObjs) {
            Document obj = MongoUtils.changMap2Document(dataObj);
            objList.add(obj);
        }
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        dbColl.insertMany(objList);
        return true;
    }

    @Override
    public boolean insert(String collName, Map<String, Object> dataObjs) {
        boolean flag = false;
        if (StringUtils.isEmptyString(collName)) {
            return flag;
        }
        if (dataObjs == null || dataObjs.size() <= 0) {
            return flag;
        }

        boolean collExist = collExist(collName);
        if (!collExist) {
            createCollectionNoCapped(collName);
        }
        Document obj = MongoUtils.changMap2Document(dataObjs);
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        dbColl.insertOne(obj);
        return true;
    }

    @Override
    public boolean insert(String collName, Map<String, Object> dataObjs, boolean iscapped) {
        boolean flag = false;
        if (StringUtils.isEmptyString(collName)) {
            return flag;
        }
        if (dataObjs == null || dataObjs.size() <= 0) {
            return flag;
        }

        boolean collExist = collExist(collName);
        if (!collExist) {
            if (iscapped) {
                createCollection(collName);
            } else {
                createCollectionNoCapped(collName);
            }
        }
        Document obj = MongoUtils.changMap2Document(dataObjs);
        MongoDatabase db = getDB();
        MongoCollection<Document> dbColl = db.getCollection(collName);
        dbColl.insertOne(obj);
        return true;
    }

    @Override
    public Map<String, Map<String, String>> statistics(String collName, List<String> fieldList, Map<String, Object> queryMap) {
        Map<String, Map<String, String>> stisMap = new HashMap<String, Map<String, String>>();
        boolean collExist = collExist(collName);
        if (!collExist) {
            return stisMap;
        }
        if (fieldList == null || fieldList.size() <= 0) {
            return stisMap;
        }

        DBObject query = MongoUtils.changMap2DBObj(queryMap);
        MongoCollection<Document> dbColl = db.getCollection(collName);
        if (fieldList != null) {
            for (String fieldName : fieldList) {
                Map<String, String> statisMap = singleStatistics(dbColl, fieldName, query, collName);
                stisMap.put(fieldName, statisMap);
            }
        }
        return stisMap;
    }

    /**
     * Runs the pipeline $match, then $project of the field without _id, then $group by the field
     * value counting into "average", then $sort by that count descending. Example: values a, a and
     * b give {"a":"2", "b":"1"}. The LinkedHashMap keeps that descending order.
     */
    private Map<String, String> singleStatistics(MongoCollection<Document> dbColl, String fieldName, DBObject queryObj, String collName) {
        Document match = new Document("$match", queryObj);
        Document product = new Document(fieldName, 1);
        product.put("_id", 0);
        Document project = new Document("$project", product);
        Document groupFields = new Document("_id", "$" + fieldName);
        groupFields.put("average", new Document("$sum", 1));
        Document group = new Document("$group", groupFields);
        Document sort = new Document("$sort", new Document("average", -1));
        List<Document> pipeline = Arrays.asList(match, project, group, sort);
        AggregateIterable<Document> output = dbColl.aggregate(pipeline);
        Map<String, String> statisMap = new LinkedHashMap<String, String>();
        for (Document result : output) {
            // Documents that lack the field group under a null _id, and the null check leaves that
            // group out of the result.
            if (result.get("_id") != null && result.get("average") != null) {
                statisMap.put(result.get("_id").toString(), result.get("average").toString());
            }
        }
        return statisMap;
    }

    @Override
    public boolean update(String collName, Map<String, Object> queryMap, Map<String, Object> setValueMap) {
        if (StringUtils.isNotEmpty(collName)) {
            MongoCollection<Document> dbColl = db.getCollection(collName);
            Document queryObj = MongoUtils.changMap2Document(queryMap);
            Document setValueObj = MongoUtils.changMap2Document(setValueMap);
            dbColl.updateMany(queryObj, setValueObj);
        }
        return true;
    }

    @Override
    public boolean update(String collName, Map<String, Object> queryMap, Map<String, Object> setValueMap, boolean isInsert,
            boolean Allupdate) {
        if (StringUtils.isNotEmpty(collName)) {
            MongoCollection<Document> dbColl = db.getCollection(collName);
            Document queryObj = MongoUtils.changMap2Document(queryMap);
            Document setValueObj = MongoUtils.changMap2Document(setValueMap);
            UpdateOptions updateoptions = new UpdateOptions().upsert(isInsert);
            if (Allupdate) {
                dbColl.updateMany(queryObj, setValueObj, updateoptions);
            } else {
                dbColl.updateOne(queryObj, setValueObj, updateoptions);
            }
        }
        return true;
    }

    @Override
    public List<String> getCollNameByDatasources() {
        List<String> resultList = new ArrayList<>();
        MongoIterable<String> collList = db.listCollectionNames();
        for (String str : collList) {
            if (!"system.indexes".equals(str)) {
                resultList.add(str);
            }
        }
        return resultList;
    }

    @Override
    public boolean delete(String collName, Map<String, Object> queryMap) {
        boolean result = false;
        boolean collExist = collExist(collName);
        if (collExist) {
            MongoCollection<Document> dbColl = db.getCollection(collName);
            Document query = MongoUtils.changMap2Document(queryMap);
            dbColl.deleteMany(query);
            result = true;
        }
        return result;
    }

    /**
     * 判断query条件是否存在
     * 
     * @param collName
     * @param filterMap
     * @return boolean
     */
    @Override
    public boolean isExits(String collName, Map<String, Object> filterMap) {
        // Delegates to getCount, so a null filter map counts as 0 and gives false.
        if (this.getCount(collName, filterMap) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 通过 ID删除document
     * 
     * @param collName
     * @param _id
     * @return boolean
     */
    @Override
    public boolean deleteById(String collName, String _id) {
        // The id must be a valid ObjectId hex string, otherwise the ObjectId constructor throws
        // IllegalArgumentException before the server is called.
        ObjectId objectId = new ObjectId(_id);
        Bson filter = Filters.eq("_id", objectId);
        DeleteResult deleteResult = getDB().getCollection(collName).deleteOne(filter);
        long deletedCount = deleteResult.getDeletedCount();
        // At most one document is removed, so true means exactly one matched.
        if (deletedCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * 更新单个值（$set）
     * 
     * @param collName
     * @param filterMap
     * @param updateMap
     * @return
     */
    @Override
    public boolean updateOne(String collName, Map<String, Object> filterMap, Map<String, Object> updateMap) {
        // A null or empty filter is refused so that an empty filter cannot update an arbitrary
        // first document.
        if (filterMap == null || filterMap.size() <= 0 || updateMap == null) {
            return false;
        }
        // The filter map is wrapped directly and not converted through MongoUtils, and the update
        // map is wrapped in $set so only the listed fields change.
        UpdateResult result = getDB().getCollection(collName).updateOne(new Document(filterMap), new Document("$set", new Document(updateMap)));
        long modifiedCount = result.getModifiedCount();
        // Counts modified, not matched, documents, so a match whose fields already hold the new
        // values returns false.
        if (modifiedCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据id更新document
     * 
     * @param collName
     * @param _id
     * @param updateMap
     * @return
     */
    @Override
    public boolean updateById(String collName, String _id, Map<String, Object> updateMap) {
        // Throws IllegalArgumentException for an id that is not a valid ObjectId hex string.
        ObjectId objectId = new ObjectId(_id);
        Bson filter = Filters.eq("_id", objectId);
        // Unlike updateOne, the update map here is converted through MongoUtils before it is
        // wrapped in $set.
        UpdateResult result = getDB().getCollection(collName).updateOne(filter, new Document("$set", MongoUtils.changMap2Document(updateMap)));
        long modifiedCount = result.getModifiedCount();
        if (modifiedCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * 按条件查询获取列表
     * 
     * @param collName
     * @param queryMap
     * @return
     */
    @Override
    public List<Map<String, Object>> find(String collName, Map<String, Object> queryMap) {
        // An empty sort map means no sort order is requested; results are copied into maps as in
        // getDataBySort.
        return this.getDataBySort(collName, Collections.emptyMap(), queryMap);
    }

    /**
     * 按_id查询document
     * 
     * @param collName
     * @param _id
     * @return
     */
    @Override
    public Document findById(String collName, String _id) {
        ObjectId objectId = new ObjectId(_id);
        // Returns the raw Document rather than a map copy, or null when no document has that id.
        return getDB().getCollection(collName).find(Filters.eq("_id", objectId)).first();
    }

    /**
     * 根据查询条件进行分页查询
     */
    @Override
    public List<Map<String, Object>> findByPage(String collName, Map<String, Object> queryMap, int pageIndex, int pageSize) {
        // pageIndex is 1-based and passed through unchanged, with an empty sort map.
        return this.getDataByPage(collName, Collections.emptyMap(), queryMap, pageIndex, pageSize);
    }

    /**
     * 获取集合
     * 
     * @param collName
     * @return
     */
    @Override
    public MongoCollection<?> getCollection(String collName) {
        return getDB().getCollection(collName);
    }

    /**
     * 获取数据库
     * 
     * @return
     */
    @Override
    public MongoDatabase getDatabase() {
        return getDB();
    }

    /**
     * 获取集合内文档记录数
     * 
     * @param collName
     * @return
     */
    @Override
    public long getCount(String collName) {
        // The empty map passes getCount's null guard, so all documents are counted; the int result
        // is widened to long.
        return this.getCount(collName, Collections.emptyMap());
    }

    /**
     * 返回数据库下所有集合名称
     * 
     * @return List
     */
    @Override
    public List<String> getAllCollections() {
        // Unlike getCollNameByDatasources, nothing is filtered out, so system collection names may
        // appear.
        MongoIterable<String> cols = getDB().listCollectionNames();
        List<String> _list = new ArrayList<String>();
        for (Iterator<String> iterator = cols.iterator(); iterator.hasNext();) {
            String s = iterator.next();
            _list.add(s);
        }
        return _list;
    }

    /**
     * 删除数据库
     */
    @Override
    public void dropDatabase() {
        // Drops the whole database that this handler wraps; every later call works against an
        // empty database.
        getDB().drop();
    }
}
