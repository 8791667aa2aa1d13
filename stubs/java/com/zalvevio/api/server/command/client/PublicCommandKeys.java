/*
 * Stand-in for the Gx server client library (com.zalvevio.*): keys of the server's own commands.
 */
package com.zalvevio.api.server.command.client;

public final class PublicCommandKeys {
	public static final String PLUGIN_MANAGEMENT_COMMAND_KEY = "plugin-management";

	private PublicCommandKeys() {
	}
}
