/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a Gx URL of a data object in a persistence model of a server.
 */
package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;

public class ClcServerObjectUrl extends ClcObjectUrl<ClcPersistenceEntry> {
	static final String PREFIX = "clc://";
	private final String host;
	private final int port;
	private final ClcPersistenceEntry resource;

	ClcServerObjectUrl(String host, int port, ClcPersistenceEntry resource) {
		this.host = host;
		this.port = port;
		this.resource = resource;
	}

	@Override
	public ClcPersistenceEntry getResource() {
		return resource;
	}

	@Override
	public String asString() {
		StringBuilder url = new StringBuilder(PREFIX).append(host).append(':').append(port).append('/').append(resource.getPersistenceModel());
		for (String element : resource.getObjectPath()) {
			url.append('/').append(element);
		}
		return url.toString();
	}
}
