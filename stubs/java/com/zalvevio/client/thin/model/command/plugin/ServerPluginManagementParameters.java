/*
 * Stand-in for the Gx server client library (com.zalvevio.*): what the plugin management command does, and with which file.
 */
package com.zalvevio.client.thin.model.command.plugin;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.server.model.SOAPBinaryData;

public class ServerPluginManagementParameters extends ServerCommandParameters {

	public enum Operation {
		INSTALL_PLUGIN
	}

	private Operation operation;
	private SOAPBinaryData cpaFileToInstall;

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public SOAPBinaryData getCpaFileToInstall() {
		return cpaFileToInstall;
	}

	public void setCpaFileToInstall(SOAPBinaryData cpaFileToInstall) {
		this.cpaFileToInstall = cpaFileToInstall;
	}
}
