/*
 * Stand-in for the JDBC handler of the outside com.gdk.jdbc library, which is not available here.
 * This project only hands it on from DBHeplerFactory, so it holds no more than the name of the
 * data source it was made for.
 */
package com.gdk.jdbc;

public class JdbcHandler {

	private final String name;

	public JdbcHandler(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
