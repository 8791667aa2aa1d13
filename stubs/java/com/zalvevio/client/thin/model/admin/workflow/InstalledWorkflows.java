/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the installed workflows.
 */
package com.zalvevio.client.thin.model.admin.workflow;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import java.util.List;

public class InstalledWorkflows {
	private final List<InstalledWorkflowPlugin> installedWorkflowPlugins;

	public InstalledWorkflows(List<InstalledWorkflowPlugin> installedWorkflowPlugins) {
		this.installedWorkflowPlugins = installedWorkflowPlugins;
	}

	public List<InstalledWorkflowPlugin> getInstalledWorkflowPlugins() {
		return installedWorkflowPlugins;
	}
}
