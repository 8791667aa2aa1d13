/*
 * Mutable bean nested in JobResource as its jobOutput. It holds a batch job id, a temporary S3
 * URL, the names of required temporary output folders and a FailureStrategy.
 */
package com.valnorex.sky.workflow.executor.jobclient;

import java.util.List;

public class JobResourceOutput {

	private String batchJobId;
	private String tempS3Url;
	private List<String> requiredTempOutputFolders;
	private FailureStrategy failureStrategy;
	
	/**
	 * All fields start null; nothing sets defaults.
	 */
	public JobResourceOutput() {
	}
	
	public String getBatchJobId() {
		return batchJobId;
	}
	
	public void setBatchJobId(String batchJobId) {
		this.batchJobId = batchJobId;
	}
	
	public String getTempS3Url() {
		return tempS3Url;
	}

	public void setTempS3Url(String tempS3Url) {
		this.tempS3Url = tempS3Url;
	}

	public List<String> getRequiredTempOutputFolders() {
		return requiredTempOutputFolders;
	}
	
	/**
	 * The list is kept by reference, so later changes the caller makes to it show through the
	 * getter.
	 */
	public void setRequiredTempOutputFolders(List<String> requiredTempOutputFolders) {
		this.requiredTempOutputFolders = requiredTempOutputFolders;
	}

	public FailureStrategy getFailureStrategy() {
		return failureStrategy;
	}

	public void setFailureStrategy(FailureStrategy failureStrategy) {
		this.failureStrategy = failureStrategy;
	}

	@Override
	public String toString() {
		return "JobResourceOutput [batchJobId=" + batchJobId + ", tempS3Url=" + tempS3Url + ", requiredTempOutputFolders=" + requiredTempOutputFolders + ", failureStrategy="
				+ failureStrategy + "]";
	}
	
}
