/*
 * Stand-in for the Gx server client library (com.zalvevio.*): an installed workflow.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow;

import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;

public class InstalledWorkflowPlugin {
	private final ThinPluginDescriptor workflowPluginDescriptor;

	public InstalledWorkflowPlugin(ThinPluginDescriptor workflowPluginDescriptor) {
		this.workflowPluginDescriptor = workflowPluginDescriptor;
	}

	public ThinPluginDescriptor getWorkflowPluginDescriptor() {
		return workflowPluginDescriptor;
	}
}
