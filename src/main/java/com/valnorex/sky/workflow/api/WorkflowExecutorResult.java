/*
 * Serializable outcome of one job: its id and tag, COMPLETED or FAILED, where its log lies and the
 * files it uploaded. The constructor turns the log pointer into its URL text, so the object keeps
 * only strings, the enum and the file list.
 */
package com.valnorex.sky.workflow.api;

import com.valnorex.sky.utilities.url.CloudDataPointer;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a job, written as Result.json into the job's output folder.
 */
public final class WorkflowExecutorResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ResultType {
		COMPLETED, FAILED
	}

	private final String jobId;
	private final String jobTag;
	private final ResultType resultType;
	private final String jobLogUrl;
	private final List<FileReference> files;

	public WorkflowExecutorResult(String jobId, String jobTag, ResultType resultType, CloudDataPointer jobLogUrl, List<FileReference> files) {
		this.jobId = jobId;
		this.jobTag = jobTag;
		this.resultType = resultType;
		this.jobLogUrl = jobLogUrl.toString();
		this.files = files;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobTag() {
		return jobTag;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public String getJobLogUrl() {
		return jobLogUrl;
	}

	public List<FileReference> getFiles() {
		return files;
	}
}
