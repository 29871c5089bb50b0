package com.welmerex.psd.seer.dbhelper.mongohelper.handler;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Mongodb 操作Handler
 */
public interface MongoHandler extends Serializable {
    /**
     * 描述: 获取mongoDB对象
     * 返回类型: MongoDatabase
     */
	MongoDatabase getDB();

    /**
     * 描述: 获取集合中数据条数
     * 返回类型: int
     */
	int getCount(String collName, Map<String, Object> query);

    /**
     * 描述: 创建集合
     * 返回类型: boolean
     */
	boolean createCollection(String collName);

    /**
     * 描述: 创建非Capped集合
     * 返回类型: boolean
     */
	boolean createCollectionNoCapped(String collName);

    /**
     * 描述: 删除集合
     * 返回类型: boolean
     */
	boolean dropCollection(String collName);

    /**
     * 描述: 创建索引
     * 返回类型: boolean
     */
	boolean createIndex(String collName, List<String> indexes);

    /**
     * 描述: 删除索引
     * 返回类型: boolean
     */
	boolean dropIndex(String collName, List<String> indexes);

    /**
     * 描述: 文档分页查询
     * 返回类型: List<Map<String,Object>>
     */
	List<Map<String, Object>> getDataByPage(String collName, Map<String, Object> sort,
                                                   Map<String, Object> query, int page, int pageSize);

    /**
     * 描述: 文档排序查询
     * 返回类型: List<Map<String,Object>>
     */
	List<Map<String, Object>> getDataBySort(String collName, Map<String, Object> sort,
                                                   Map<String, Object> query);

    /**
     * 描述: 判断集合是否存在
     * 返回类型: boolean
     */
	boolean collExist(String collName);

    /**
     * 描述: 插入数据
     * 返回类型: boolean
     */
	boolean insert(String collName, List<Map<String, Object>> docs);

    /**
     * 描述: 插入数据
     * 返回类型: boolean
     */
	boolean insert(String collName, List<Map<String, Object>> docs, boolean iscapped);

    /**
     * 描述: 插入数据
     * 返回类型: boolean
     */
	boolean insert(String collName, List<Map<String, Object>> docs, List<String> indexKeys, boolean iscapped);

    /**
     * 描述: 插入一条数据
     * 返回类型: boolean
     */
	boolean insert(String collName, Map<String, Object> doc);

    /**
     * 描述: 插入一条数据
     * 返回类型: boolean
     */
	boolean insert(String collName, Map<String, Object> doc, boolean iscapped);

    /**
     * 描述: 更新
     * 返回类型: boolean
     */
	boolean update(String collName, Map<String, Object> query, Map<String, Object> update);

    /**
     * 描述: 更新
     * 返回类型: boolean
     */
	boolean update(String collName, Map<String, Object> query, Map<String, Object> update,
                          boolean upsert, boolean typeMulti);

    /**
     * 描述: 数据聚合处理
     * 格式为 HashMap<String, Map<String, String>> Map的key为聚合结果的查询字段，
     * Map的表现形式为 Max|Min|Sum|Avg:300
     * 返回类型: Map<String,Map<String,String>>
     */
	Map<String, Map<String, String>> statistics(String collName, List<String> fieldNames,
                                                       Map<String, Object> cond);

	List<String> getCollNameByDatasources();

    /**
     * delete removes by a query map and deleteById by a single id string. Both report the outcome
     * as a boolean, not a count.
     */
    boolean delete(String collName, Map<String, Object> param);

    /**
     * isExits takes the same query-map form as getCount and find, but answers only with a boolean.
     */
    boolean isExits(String collName, Map<String, Object> query);

    boolean deleteById(String collName, String id);

    /**
     * updateOne and updateById take the new field values as a map. Unlike update with upsert and
     * typeMulti, they expose no upsert or multi-document switch.
     */
    boolean updateOne(String collName, Map<String, Object> query, Map<String, Object> data);

    boolean updateById(String collName, String id, Map<String, Object> data);

    List<Map<String, Object>> find(String collName, Map<String, Object> query);

    /**
     * findById returns the raw BSON Document, while find and findByPage return plain maps.
     */
    Document findById(String collName, String id);

    /**
     * findByPage takes no sort map, unlike getDataByPage, which also accepts one.
     */
    List<Map<String, Object>> findByPage(String collName, Map<String, Object> query, int pageNumber, int pageSize);

    /**
     * 获取集合
     */
    MongoCollection<?> getCollection(String collName);

    /**
     * Has the same signature as getDB.
     */
    MongoDatabase getDatabase();

    /**
     * 获取合计
     */
    long getCount(String collName);

    /**
     * 获取数据库中所有的Collection名
     */
    List<String> getAllCollections();

    /**
     * Unlike dropCollection there is no boolean result, so a failure can only surface as an
     * exception.
     */
    void dropDatabase();
}
