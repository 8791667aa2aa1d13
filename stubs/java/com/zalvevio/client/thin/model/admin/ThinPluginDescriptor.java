/*
 * Stand-in for the Gx server client library (com.zalvevio.*): an installed plugin or workflow.
 */
package com.zalvevio.client.thin.model.admin;

public class ThinPluginDescriptor {
	private final String id;
	private final String name;

	public ThinPluginDescriptor(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
