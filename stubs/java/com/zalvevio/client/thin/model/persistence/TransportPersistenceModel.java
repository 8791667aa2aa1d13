/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a persistence model: a named data location of the server.
 */
package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceModel {
	private final String id;
	private final String name;

	public TransportPersistenceModel(String id, String name) {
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
