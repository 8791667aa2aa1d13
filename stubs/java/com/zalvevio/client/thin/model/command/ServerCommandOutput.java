/*
 * Stand-in for the Gx server client library (com.zalvevio.*): what a command run on the server did, as a Java bean.
 */
package com.zalvevio.client.thin.model.command;

public class ServerCommandOutput {
	private String commandId;
	private String commandName;
	private String destination;

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
