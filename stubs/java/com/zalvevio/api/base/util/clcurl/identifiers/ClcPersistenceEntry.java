/*
 * Stand-in for the Gx server client library (com.zalvevio.*): an object's place: its persistence model and its path there.
 */
package com.zalvevio.api.base.util.clcurl.identifiers;

import java.util.ArrayList;
import java.util.List;

public class ClcPersistenceEntry {
	private final String persistenceModel;
	private final List<String> objectPath;

	public ClcPersistenceEntry(String persistenceModel, List<String> objectPath) {
		this.persistenceModel = persistenceModel;
		this.objectPath = new ArrayList<>(objectPath);
	}

	public String getPersistenceModel() {
		return persistenceModel;
	}

	public List<String> getObjectPath() {
		return objectPath;
	}
}
