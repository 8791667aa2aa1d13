/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a command loaded on the server.
 */
package com.zalvevio.client.thin.model.command;

public class ServerCommandReference {
	private final String id;
	private final String name;
	private final ServerCommandParameters commandParameters;

	public ServerCommandReference(String id, String name, ServerCommandParameters commandParameters) {
		this.id = id;
		this.name = name;
		this.commandParameters = commandParameters;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ServerCommandParameters getCommandParameters() {
		return commandParameters;
	}
}
