/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the server's plugin management command.
 */
package com.zalvevio.client.thin.model.command.plugin;

import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

public class ServerPluginManagementCommandReference extends ServerCommandReference {

	public ServerPluginManagementCommandReference() {
		super(PublicCommandKeys.PLUGIN_MANAGEMENT_COMMAND_KEY, "Plugin management", new ServerPluginManagementParameters());
	}
}
