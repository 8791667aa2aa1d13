/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a Gx URL of a file in the server's file system.
 */
package com.zalvevio.api.base.util.clcurl;

public class ClcServerFileUrl extends ClcUrl<String> {
	static final String PREFIX = "clcfile://";
	private final String path;

	ClcServerFileUrl(String path) {
		this.path = path;
	}

	@Override
	public String getResource() {
		return path;
	}

	@Override
	public String asString() {
		return PREFIX + path;
	}
}
