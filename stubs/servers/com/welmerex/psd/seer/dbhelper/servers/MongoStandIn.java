package com.welmerex.psd.seer.dbhelper.servers;

public class MongoStandIn {

	public static synchronized void start(String host, int port, String user, String password) throws Exception {
		throw new UnsupportedOperationException();
	}
}
