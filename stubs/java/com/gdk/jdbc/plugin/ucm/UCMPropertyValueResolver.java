/*
 * Stand-in for the client of the unified configuration centre (com.gdk.jdbc plug-in), which is
 * not available here. No centre exists, so every value resolves to the one configured.
 */
package com.gdk.jdbc.plugin.ucm;

public class UCMPropertyValueResolver {

	public UCMPropertyValueResolver() {
	}

	public String resolvePropertyValue(String key, String value) {
		return value;
	}
}
