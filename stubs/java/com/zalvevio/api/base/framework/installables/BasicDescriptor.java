/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the id and name of a plugin or workflow, read from its properties file.
 */
package com.zalvevio.api.base.framework.installables;

import java.util.Properties;

public class BasicDescriptor {
	private final String id;
	private final String name;

	/**
	 * @throws IllegalArgumentException when the properties hold no id
	 */
	public BasicDescriptor(Properties properties) {
		id = properties.getProperty("id");
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("No id in descriptor properties");
		}
		name = properties.getProperty("name", id);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
