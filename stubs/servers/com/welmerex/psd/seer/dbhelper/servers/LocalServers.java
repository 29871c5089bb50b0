/*
 * Local servers for the README's runs and for the tests: not part of the library, test classpath
 * only. Each starts at the address of its entry in the shipped external-trident-datasource.xml,
 * unless something already listens there, in which case that server is used as it is.
 * - ZooKeeper and a one-node Kafka broker, in-process, from the Kafka jars;
 * - a one-node HDFS (MiniDFSCluster from hadoop-minicluster), in-process;
 * - Debian's redis-server, as a child process, with the entry's password;
 * - MongoStandIn, the MongoDB stand-in of this folder.
 * Data lives under target/local-servers and is wiped at each start.
 */
package com.welmerex.psd.seer.dbhelper.servers;

import com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.config.Config;
import com.welmerex.psd.seer.dbhelper.manage.IDataSourceMananger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class LocalServers {

	private static final File DATA_DIR = new File("target/local-servers");

	/**
	 * Starts the named servers (kafka, hdfs, redis, mongo; all when none is named) and keeps
	 * them running until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		List<String> names = Arrays.asList(args.length == 0 ? new String[] { "kafka", "hdfs", "redis", "mongo" } : args);
		if (names.contains("kafka")) startKafka();
		if (names.contains("hdfs")) startHdfs();
		if (names.contains("redis")) startRedis();
		if (names.contains("mongo")) startMongo();
		System.out.println("local servers running: " + names + " (Ctrl-C stops them)");
		Thread.currentThread().join();
	}

	/** ZooKeeper at the consumer entry's port, then the broker at the producer entry's port. */
	public static synchronized void startKafka() throws Exception {
		Properties consumer = entry("kafkaconsumer", "common_dxgk_kafkaconsumer");
		Properties producer = entry("kafkaproducer", "dft_dxgk_kafkaproducer");
		String zkConnect = consumer.getProperty("host") + ":" + consumer.getProperty("port");
		if (!listening(consumer.getProperty("host"), Integer.parseInt(consumer.getProperty("port")))) {
			System.setProperty("zookeeper.jmx.log4j.disable", "true");
			File zkDir = fresh("zookeeper");
			ZooKeeperServer zk = new ZooKeeperServer(zkDir, zkDir, 2000);
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
					new InetSocketAddress(consumer.getProperty("host"), Integer.parseInt(consumer.getProperty("port"))), 100);
			factory.startup(zk);
		}
		if (!listening(producer.getProperty("host"), Integer.parseInt(producer.getProperty("port")))) {
			Properties broker = new Properties();
			broker.put("broker.id", "0");
			broker.put("zookeeper.connect", zkConnect);
			broker.put("listeners", "PLAINTEXT://" + producer.getProperty("host") + ":" + producer.getProperty("port"));
			broker.put("log.dirs", fresh("kafka").getAbsolutePath());
			broker.put("offsets.topic.replication.factor", "1");
			broker.put("offsets.topic.num.partitions", "1");
			broker.put("transaction.state.log.replication.factor", "1");
			broker.put("transaction.state.log.min.isr", "1");
			broker.put("group.initial.rebalance.delay.ms", "0");
			KafkaServerStartable.fromProps(broker).startup();
		}
	}

	/** A NameNode at the port of fs.defaultFS in the hdfs entry's xml, with one DataNode. */
	public static synchronized void startHdfs() throws Exception {
		Configuration entryConf = new Configuration(false);
		entryConf.addResource(new ByteArrayInputStream(entry("hdfs", "common_dxgk_hdfs").getProperty("xml").getBytes()));
		URI uri = URI.create(entryConf.get("fs.defaultFS"));
		if (listening(uri.getHost(), uri.getPort())) {
			return;
		}
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, fresh("hdfs").getAbsolutePath());
		new MiniDFSCluster.Builder(conf).nameNodePort(uri.getPort()).numDataNodes(1).build().waitActive();
	}

	/** redis-server at the redis entry's port, with its password, stopped with this process. */
	public static synchronized void startRedis() throws Exception {
		Properties redis = entry("redis", "dft_redis");
		int port = Integer.parseInt(redis.getProperty("port"));
		if (listening(redis.getProperty("host"), port)) {
			return;
		}
		Process process = new ProcessBuilder("redis-server", "--bind", redis.getProperty("host"), "--port", String.valueOf(port),
				"--requirepass", redis.getProperty("password"), "--save", "", "--appendonly", "no")
				.redirectErrorStream(true).redirectOutput(new File(fresh("redis"), "redis.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !listening(redis.getProperty("host"), port); i++) {
			Thread.sleep(100);
		}
	}

	/** MongoStandIn at the mongodb entry's address, with its user and password. */
	public static synchronized void startMongo() throws Exception {
		Properties mongo = entry("mongodb", "dft_zdr_mongodb");
		int port = Integer.parseInt(mongo.getProperty("port"));
		if (!listening(mongo.getProperty("host"), port)) {
			MongoStandIn.start(mongo.getProperty("host"), port, mongo.getProperty("user"), mongo.getProperty("password"));
		}
	}

	/**
	 * The named entry of the shipped file, read by the library's own rules but with a record of
	 * loaded files of its own, so the library still loads the file itself later.
	 */
	static Properties entry(String element, String name) {
		for (Properties ds : new Config(IDataSourceMananger.DS_CONFIG_XML, element, new Properties(), new HashSet<String>()) {}.getDatasources()) {
			if (name.equalsIgnoreCase(ds.getProperty("name"))) {
				return ds;
			}
		}
		throw new IllegalStateException("no <" + element + "> named " + name);
	}

	private static File fresh(String name) throws IOException {
		File dir = new File(DATA_DIR, name);
		FileUtils.deleteDirectory(dir);
		FileUtils.forceMkdir(dir);
		return dir;
	}

	private static boolean listening(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
