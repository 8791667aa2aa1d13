/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the parameters of a workflow command: where it writes.
 */
package com.zalvevio.client.thin.model.command.workflow;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;

public class WorkflowCommandParameters extends ServerCommandParameters {
	private ClcUrlParameter serverWorkflowDestination;

	public ClcUrlParameter getServerWorkflowDestination() {
		return serverWorkflowDestination;
	}

	public void setServerWorkflowDestination(ClcUrlParameter serverWorkflowDestination) {
		this.serverWorkflowDestination = serverWorkflowDestination;
	}
}
