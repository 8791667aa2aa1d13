/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a folder in a persistence model.
 */
package com.zalvevio.client.thin.model.persistence;

public class TransportPersistenceContainer extends TransportPersistenceStructure {

	public TransportPersistenceContainer(String id) {
		super(id);
	}
}
