/*
 * Holds one job definition that Jackson builds through the annotated constructor from the JSON
 * keys workflowUrl, parameters, destinationUrl, deleteFolders and jobName. Any key may be absent,
 * and its field is then null. Only parameters is wrapped in an Optional; the other getters return
 * null as it is. The map and lists are stored as passed, without copies.
 */
package com.valnorex.sky.workflow.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What a job runs: the workflow, its parameters (name to values), where its results go, which
 * output folders are not uploaded, and an optional job name that prefixes the output folder.
 */
public final class WorkflowExecutorJobDefinition {

	private final String workflowUrl;
	private final Map<String, List<String>> parameters;
	private final String destinationUrl;
	private final List<String> deleteFolders;
	private final String jobName;

	@JsonCreator
	public WorkflowExecutorJobDefinition(@JsonProperty("workflowUrl") String workflowUrl,
			@JsonProperty("parameters") Map<String, List<String>> parameters,
			@JsonProperty("destinationUrl") String destinationUrl,
			@JsonProperty("deleteFolders") List<String> deleteFolders,
			@JsonProperty("jobName") String jobName) {
		this.workflowUrl = workflowUrl;
		this.parameters = parameters;
		this.destinationUrl = destinationUrl;
		this.deleteFolders = deleteFolders;
		this.jobName = jobName;
	}

	public String getWorkflowUrl() {
		return workflowUrl;
	}

	public Optional<Map<String, List<String>>> getParameters() {
		return Optional.ofNullable(parameters);
	}

	public String getDestinationUrl() {
		return destinationUrl;
	}

	public List<String> getDeleteFolders() {
		return deleteFolders;
	}

	public String getJobName() {
		return jobName;
	}

	@Override
	public String toString() {
		// Every field is printed, parameter values included, so logging a definition shows all of
		// them.
		return "WorkflowExecutorJobDefinition [workflowUrl=" + workflowUrl + ", parameters=" + parameters + ", destinationUrl=" + destinationUrl
				+ ", deleteFolders=" + deleteFolders + ", jobName=" + jobName + "]";
	}
}
