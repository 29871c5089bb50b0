/*
 * Builds a Redis connection pool and the handler that runs commands on it from one Properties map.
 * The constructor copies the map as strings, passes each value through a configuration-center
 * resolver when that class can be loaded, then replaces the pool defaults read from
 * Config.DEFAULT_PROP with whichever values were supplied. getJedisPoolConfig turns the resulting
 * fields into pool settings, the JedisPool is built from them, and getRedisHandler hands out the
 * handler wrapping that pool, or null when building it failed.
 */
package com.welmerex.psd.seer.dbhelper.redishelper.datasource;

import com.welmerex.psd.seer.dbhelper.redishelper.config.Config;
import com.welmerex.psd.seer.dbhelper.redishelper.handler.RedisHandler;
import com.gdk.jdbc.plugin.ucm.UCMPropertyValueResolver;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * @description REDIS连接池数据源
 */
public class DataSource implements Serializable
{
    private static final Logger log = LoggerFactory.getLogger(DataSource.class);
    
    private static final long serialVersionUID = 1L;
    
    /** 数据源名称 */
    private String name = null;
    
    /** REDIS服务地址 */
    private String host = null;
    
    /** REDIS服务端口 */
    private int port = 6379;
    
    /** REDIS服务密码 */
    private String password = null;
    
    /** 最大空闲资源。<br>
     * <br>
     * 当池中连接达到限制时，最空闲资源被收回清理，释放资源。 */
    private int maxIdle = Integer.parseInt(Config.DEFAULT_PROP.getProperty("maxidle"));
    
    /** 最大连接数。<br>
     * <br>
     * 如果设置为负数，则表示没有限制的。 */
    private int maxTotal = Integer.parseInt(Config.DEFAULT_PROP.getProperty("maxtotal"));
    
    /** 最小空闲资源。<br>
     * <br>
     * 当池中连接减少到限制时，会自动补充。 */
    private int minIdle = Integer.parseInt(Config.DEFAULT_PROP.getProperty("minidle"));
    
    /** 连接池耗尽连接时等待最大时间。<br>
     * <br>
     * 毫秒表示。 */
    private long maxWaitMillis = Long.parseLong(Config.DEFAULT_PROP.getProperty("maxwaitmillis"));
    
    /** 连接超时时间。<br>
     * <br>
     * 毫秒表示。 */
    private int timeout = Integer.parseInt(Config.DEFAULT_PROP.getProperty("timeout"));
    
    /** 返回连接池是否验证连接。<br>
     * <br>
     * 获取放回的连接是否是连接已经断开状态 */
    private boolean testOnBorrow = Boolean.parseBoolean(Config.DEFAULT_PROP.getProperty("testonborrow"));
    
	/** 默认数据库。 */
    private int database = 0;

    /** 执行REDIS命令的处理器 */
    private RedisHandler redisHandler = null;
    
    /**
     * Takes a data source's settings under lowercase keys such as host, port, maxidle and
     * defaultdatabase; a missing or non-numeric port makes Integer.parseInt throw
     * NumberFormatException out of the constructor, since that parse sits outside the try.
     */
    public DataSource(Properties prop)
    {
        // 统一配置中心转换
        Properties p = new Properties();
        // Every key and value is turned into a String on a copy, so the (String) casts on the
        // removed values below cannot fail and the caller's map is left unchanged.
        Set<Map.Entry<Object,Object>> entrySet = prop.entrySet();
        for(Map.Entry<Object,Object> entry:entrySet){
        	p.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        UCMPropertyValueResolver ucmPropertyValueResolver = null;
        // Throwable is caught so that a resolver class absent from the classpath (a linkage error,
        // not an Exception) only disables resolution; the raw values are then used.
        try {
        	ucmPropertyValueResolver = new UCMPropertyValueResolver();
        }catch(Throwable t){
        	log.debug("\u7d71\u4e00\u914d\u7f6e\u4e2d\u5fc3jar\u6587\u4ef6\u7f3a\u5931",t);
        }
        
        // name, host and port go through String.valueOf, so a missing key yields the text "null"
        // rather than null; the other settings stay null when absent, and those nulls later mean
        // keep the default.
        String name = String.valueOf(p.remove("name"));
        String host = String.valueOf(p.remove("host"));
        String port = String.valueOf(p.remove("port"));
        String password = (String) p.remove("password");
        String maxIdle = (String) p.remove("maxidle");
        String maxTotal = (String) p.remove("maxtotal");
        String minIdle = (String) p.remove("minidle");
        String maxWaitMillis = (String) p.remove("maxwaitmillis");
        String timeout = (String) p.remove("timeout");
        String testOnBorrow = (String) p.remove("testonborrow");
        String database= (String) p.remove("defaultdatabase");
		// name, host, port and password are always resolved, the optional settings only when
		// present, so an absent optional setting is never given a value by the resolver.
		if (ucmPropertyValueResolver != null) {
			name = ucmPropertyValueResolver.resolvePropertyValue("name", name);
			host = ucmPropertyValueResolver.resolvePropertyValue("host", host);
			port = ucmPropertyValueResolver.resolvePropertyValue("port", port);
			password = ucmPropertyValueResolver.resolvePropertyValue("password", password);
			if(maxIdle != null){
				maxIdle = ucmPropertyValueResolver.resolvePropertyValue("maxidle", maxIdle);
			}
			if(maxTotal != null){
				maxTotal = ucmPropertyValueResolver.resolvePropertyValue("maxtotal", maxTotal);
			}
			if(minIdle != null){
				minIdle = ucmPropertyValueResolver.resolvePropertyValue("minidle", minIdle);
			}
			if(maxWaitMillis != null){
				maxWaitMillis = ucmPropertyValueResolver.resolvePropertyValue("maxwaitmillis", maxWaitMillis);
			}
			if(timeout != null){
				timeout = ucmPropertyValueResolver.resolvePropertyValue("timeout", timeout);
			}
			if(testOnBorrow != null){
				testOnBorrow = ucmPropertyValueResolver.resolvePropertyValue("testonborrow", testOnBorrow);
			}
			if(database != null){
				database = ucmPropertyValueResolver.resolvePropertyValue("defaultdatabase", database);
			}
		}
        
        this.name = name;
        this.host = host;
        this.port = Integer.parseInt(port);
        this.password = password;
        // Zero means keep the default: maxidle "0" leaves maxIdle at the Config value, while "8"
        // sets 8; a non-numeric value throws NumberFormatException here.
        if(maxIdle != null){
        	int valueI =  Integer.valueOf(maxIdle);
        	this.maxIdle = (valueI == 0) ? this.maxIdle : valueI;
        }
        if(maxTotal != null){
        	int valueI =  Integer.valueOf(maxTotal);
        	this.maxTotal  = (valueI == 0) ? this.maxTotal : valueI;
        }
        if(minIdle != null){
        	int valueI =  Integer.valueOf(minIdle);
        	this.minIdle  = (valueI == 0) ? this.minIdle : valueI;
        }
        if(maxWaitMillis != null){
        	long valueI =  Long.valueOf(maxWaitMillis);
        	this.maxWaitMillis = ( valueI == 0) ? this.maxWaitMillis : valueI;
        }
        if(timeout != null){
        	int valueI = Integer.valueOf(timeout);
        	this.timeout = (valueI == 0) ? this.timeout : valueI;
        }
        // Boolean.valueOf gives true only for "true" in any letter case, so any other supplied
        // text turns the check off rather than keeping the default.
        if(testOnBorrow != null){
        	this.testOnBorrow = Boolean.valueOf(testOnBorrow);
        }
		// Unlike the pool sizes there is no zero check, so defaultdatabase "0" really selects
		// database 0.
		if (database != null) {
			this.database = Integer.valueOf(database);
		}
        p = null;
        JedisPool jedisPool = null;
        // Any failure while building the pool or handler is only logged, leaving redisHandler
        // null.
        try
        {
            JedisPoolConfig jedisPoolConfig = getJedisPoolConfig();
            
            // Uses the fields after all overrides, so the timeout, password and database given in
            // the properties apply to every pooled connection.
            jedisPool = new JedisPool(jedisPoolConfig, this.host, this.port, this.timeout, this.password, this.database);
            
            redisHandler = new RedisHandler(jedisPool);
            
            log.info("create {} redisdb client, the host is {}, the port is {}, the timeout is {}, the database is {}",
                    this.name,this.host,this.port,this.timeout,this.database);
        }
        catch (Throwable t)
        {
            log.error(t.getMessage(), t);
        }
    }
    
    /**
     * 返回REDIS客户端连接池配置参数
     * 
     * @return REDIS客户端连接池配置参数 Jedis连接池配置参数
     */
    public JedisPoolConfig getJedisPoolConfig()
    {
        // A new config is built on each call from the current field values, so callers get no
        // shared instance.
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        
        jedisPoolConfig.setMaxIdle(maxIdle);
        jedisPoolConfig.setMaxTotal(maxTotal);
        jedisPoolConfig.setMinIdle(minIdle);
        jedisPoolConfig.setMaxWaitMillis(maxWaitMillis);
        jedisPoolConfig.setTestOnBorrow(testOnBorrow);
        
        return jedisPoolConfig;
    }
    
    /**
     * 返回REDIS处理器
     * 获取REDIS处理器处理REDIS命令
     * 
     * @return REDIS处理器
     */
    public RedisHandler getRedisHandler()
    {
        // Null when pool construction failed in the constructor.
        return redisHandler;
    }
}
