/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a named Gx URL given to a command.
 */
package com.zalvevio.client.thin.model.clcurl;

public class ClcUrlParameter {
	private final String name;
	private final String clcUrl;

	public ClcUrlParameter(String name, String clcUrl) {
		this.name = name;
		this.clcUrl = clcUrl;
	}

	public String getName() {
		return name;
	}

	public String getClcUrl() {
		return clcUrl;
	}
}
