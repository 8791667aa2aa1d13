/*
 * Stand-in for the Gx server client library (com.zalvevio.*): opens a session with an in-memory Gx server.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConnectionFactory {

	/**
	 * The Gx server's persistence folders lie under the same root as the executor's, from the
	 * same setting (system property, or its environment variable), by default /sky/jobtmp.
	 */
	private static final String PERSISTENCE_PATH_PROPERTY = "clc.server.persistence.path";

	private ConnectionFactory() {
	}

	public static ServerSession createSession(String host, String port, String user, String password) {
		String root = System.getProperty(PERSISTENCE_PATH_PROPERTY, System.getenv("CLC_SERVER_PERSISTENCE_PATH"));
		Path persistenceRoot = Paths.get(root == null || root.isEmpty() ? "/sky/jobtmp" : root);
		return new ServerSession(new CLCServerFacade(host, Integer.parseInt(port), persistenceRoot));
	}
}
