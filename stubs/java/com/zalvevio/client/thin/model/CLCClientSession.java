/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the server that a session is logged in to.
 */
package com.zalvevio.client.thin.model;

public class CLCClientSession {
	private final String serverName;
	private final int serverPort;

	public CLCClientSession(String serverName, int serverPort) {
		this.serverName = serverName;
		this.serverPort = serverPort;
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}
}
