/*
 * Stand-in for the handler factory of the outside com.gdk.jdbc library, which is not available
 * here. Like the other factories of this project it keeps one handler per data source name,
 * compared without case; a null name throws.
 */
package com.gdk.jdbc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DBFactory {

	private static final ConcurrentMap<String, JdbcHandler> HANDLER_POOL = new ConcurrentHashMap<String, JdbcHandler>();

	private DBFactory() {
	}

	public static JdbcHandler create(String name) {
		return HANDLER_POOL.computeIfAbsent(name.toLowerCase().trim(), JdbcHandler::new);
	}
}
