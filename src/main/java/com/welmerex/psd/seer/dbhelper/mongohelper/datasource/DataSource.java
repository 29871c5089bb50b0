/*
 * Builds one MongoDB client from a Properties set, merging per-source values with defaults taken
 * from Config.DEFAULT_PROP. The constructor copies the input as text and pulls out the connection
 * keys. When a UCMPropertyValueResolver can be created, it rewrites those keys. The constructor
 * then parses the numbers and opens the MongoClient, checking credentials against the "admin"
 * database. Afterwards getDB serves any database from that single client, and getDbname reports
 * the configured name.
 */
package com.welmerex.psd.seer.dbhelper.mongohelper.datasource;

import com.welmerex.psd.seer.dbhelper.mongohelper.config.Config;
import com.gdk.jdbc.plugin.ucm.UCMPropertyValueResolver;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: 数据源，根据配置创建MongoDB客户端
 */
public class DataSource implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(DataSource.class);

    /**
     * 数据库信息
     */
    private String dbname = null;
    private String name = null;
    private String host = null;
    private int port = 27017;
    private String username = null;
    private String password = null;
    /**
     * Field initialisers run before the constructor body, so these four limits start at the
     * Config.DEFAULT_PROP defaults; a missing default makes Integer.parseInt throw and
     * construction fails.
     */
    private int connectionsperhost = Integer.parseInt(Config.DEFAULT_PROP
            .getProperty("connectionsperhost"));
    private int connecttimeout = Integer.parseInt(Config.DEFAULT_PROP
            .getProperty("connecttimeout"));
    private int sockettimeout = Integer.parseInt(Config.DEFAULT_PROP
            .getProperty("sockettimeout"));
    private int threadallowed = Integer.parseInt(Config.DEFAULT_PROP
            .getProperty("threadallowed"));

    /**
     * Created once at the end of the constructor and shared by every getDB call on this instance.
     */
    private MongoClient mongoClient;

    public DataSource(Properties prop) {
        // Works on a copy so the removals below leave the caller's Properties untouched, with
        // every key and value turned into text by String.valueOf.
        Properties p = new Properties();
        Set<Map.Entry<Object, Object>> entrySet = prop.entrySet();
        for(Map.Entry<Object, Object> entry: entrySet){
            p.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        UCMPropertyValueResolver ucmPropertyValueResolver = null;
        // Throwable is caught so a missing resolver class or failing constructor is only logged at
        // debug level; the resolver stays null and resolution is skipped.
        try {
            ucmPropertyValueResolver = new UCMPropertyValueResolver();
        } catch (Throwable t) {
            logger.debug("统一配置中心jar文件缺失", t);
        }
        // String.valueOf on a missing key yields the text "null", not a null reference.
        String dbname = String.valueOf(p.remove("dbname"));
        String name = String.valueOf(p.remove("name"));
        String host = String.valueOf(p.remove("host"));
        String port = String.valueOf(p.remove("port"));
        String username = String.valueOf(p.remove("user"));
        String password = String.valueOf(p.remove("password"));
        // Numeric options stay as objects so a missing key remains null and keeps the field
        // default below.
        Object connectionsperhost = p.remove("connectionsperhost");
        Object connecttimeout = p.remove("connecttimeout");
        Object sockettimeout = p.remove("sockettimeout");
        Object threadallowed = p.remove("threadallowed");
        if (ucmPropertyValueResolver != null) {
            name = ucmPropertyValueResolver.resolvePropertyValue("name", name);
            host = ucmPropertyValueResolver.resolvePropertyValue("host", host);
            port = ucmPropertyValueResolver.resolvePropertyValue("port", port);
            dbname = ucmPropertyValueResolver.resolvePropertyValue("dbname", dbname);
            username = ucmPropertyValueResolver.resolvePropertyValue("username", username);
            password = ucmPropertyValueResolver.resolvePropertyValue("password", password);
            if (connectionsperhost != null) {
                connectionsperhost = ucmPropertyValueResolver.resolvePropertyValue(
                        "connectionsperhost", String.valueOf(connectionsperhost));
            }
            if (connecttimeout != null) {
                connecttimeout = ucmPropertyValueResolver.resolvePropertyValue("connecttimeout",
                        String.valueOf(connecttimeout));
            }
            if (sockettimeout != null) {
                sockettimeout = ucmPropertyValueResolver.resolvePropertyValue("sockettimeout",
                        String.valueOf(sockettimeout));
            }
            if (threadallowed != null) {
                threadallowed = ucmPropertyValueResolver.resolvePropertyValue("threadallowed",
                        String.valueOf(threadallowed));
            }
        }
        this.name = name;
        this.host = host;
        // The port must be present and numeric; otherwise parseInt receives text such as "null"
        // and throws NumberFormatException.
        this.port = Integer.parseInt(port);
        this.dbname = dbname;
        this.username = username;
        this.password = password;
        int valueI = 0;
        // A value of 0 counts as unset: connecttimeout "0" keeps the default, while "5000" sets it
        // to 5000; non-numeric text throws NumberFormatException.
        if (connectionsperhost != null) {
            valueI = Integer.valueOf(String.valueOf(connectionsperhost));
            this.connectionsperhost = valueI == 0 ? this.connectionsperhost : valueI;
        }
        if (connecttimeout != null) {
            valueI = Integer.valueOf(String.valueOf(connecttimeout));
            this.connecttimeout = valueI == 0 ? this.connecttimeout : valueI;
        }
        if (sockettimeout != null) {
            valueI = Integer.valueOf(String.valueOf(sockettimeout));
            this.sockettimeout = valueI == 0 ? this.sockettimeout : valueI;
        }
        if (threadallowed != null) {
            valueI = Integer.valueOf(String.valueOf(threadallowed));
            this.threadallowed = valueI == 0 ? this.threadallowed : valueI;
        }
        p = null;

        MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
        builder.connectionsPerHost(this.connectionsperhost);
        builder.connectTimeout(this.connecttimeout);
        builder.socketTimeout(this.sockettimeout);
        // threadallowed becomes the multiplier for threads allowed to wait for a pooled
        // connection.
        builder.threadsAllowedToBlockForConnectionMultiplier(this.threadallowed);
        ServerAddress serverAddr = new ServerAddress(this.host, this.port);
        // Credentials are always verified against the "admin" database, whatever dbname holds.
        MongoCredential credential = MongoCredential.createCredential(this.username, "admin", this.password.toCharArray());
        mongoClient = new MongoClient(serverAddr, credential, builder.build());

        // builder.build() runs again here, giving a second options object with identical settings
        // used only for the log text.
        logger.info(String.format("create %s mongodb client, the info is %s", this.name,
                builder.build().toString()));
    }


    /**
     * 描述: 通过数据库名称，获取MongoDB对象
     * 返回类型: MongoDatabase
     */
    public MongoDatabase getDB(String dbname) {
        // The name need not match the configured dbname; every database comes from the same
        // client.
        return mongoClient.getDatabase(dbname);
    }

    public String getDbname() {
        return dbname;
    }
}
