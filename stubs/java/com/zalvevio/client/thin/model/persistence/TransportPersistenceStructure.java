/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a data object in a persistence model.
 */
package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceStructure {
	private final String id;

	public TransportPersistenceStructure(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
