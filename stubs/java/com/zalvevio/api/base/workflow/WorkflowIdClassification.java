/*
 * Stand-in for the Gx server client library (com.zalvevio.*): reads the parts of a workflow plugin id.
 */
package com.zalvevio.api.base.workflow;

public final class WorkflowIdClassification {

	private WorkflowIdClassification() {
	}

	/**
	 * A plugin id is the organization, a dot and the workflow's own part: "com.acme.trim" belongs to
	 * "com.acme". An id without a dot is its own organization.
	 */
	public static String getOrganizationFromPluginId(String pluginId, String name) {
		int dot = pluginId.lastIndexOf('.');
		return dot < 0 ? pluginId : pluginId.substring(0, dot);
	}
}
