/*
 * Mutable bean for one job handed out by the job handler. getAvailableJob has RestTemplate build
 * it from the GET job reply, and equals and hashCode use all five fields.
 */
package com.valnorex.sky.workflow.executor.jobclient;

/**
 * Describes the model of data of the resource JobHandler uses to convey jobs to the workflow executor.
 *
 */
public final class JobResource {

	private String jobId;
	private String definitionLink;
	private String jobTag;
	private JobResourceOutput jobOutput;
	private String userId;

	/**
	 * This no-argument constructor lets a mapper create the object before setting fields; until
	 * then the strings are empty rather than null and jobOutput is null.
	 */
	public JobResource() {
		this("", "", "", null, "");
	}

	/**
	 * Stores every argument as given without checks, so nulls are accepted.
	 */
	public JobResource(String jobId, String definitionLink, String jobTag, JobResourceOutput jobOutput, String userId) {
		super();
		this.jobId = jobId;
		this.definitionLink = definitionLink;
		this.jobTag = jobTag;
		this.jobOutput = jobOutput;
		this.userId = userId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setDefinitionLink(String definitionLink) {
		this.definitionLink = definitionLink;
	}

	public void setJobTag(String jobTag) {
		this.jobTag = jobTag;
	}

	public String getJobId() {
		return jobId;
	}

	public String getDefinitionLink() {
		return definitionLink;
	}

	public String getJobTag() {
		return jobTag;
	}

	public JobResourceOutput getJobOutput() {
		return jobOutput;
	}

	public void setJobOutput(JobResourceOutput jobOutput) {
		this.jobOutput = jobOutput;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((definitionLink == null) ? 0 : definitionLink.hashCode());
		result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
		result = prime * result + ((jobOutput == null) ? 0 : jobOutput.hashCode());
		result = prime * result + ((jobTag == null) ? 0 : jobTag.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobResource other = (JobResource) obj;
		if (definitionLink == null) {
			if (other.definitionLink != null)
				return false;
		} else if (!definitionLink.equals(other.definitionLink))
			return false;
		if (jobId == null) {
			if (other.jobId != null)
				return false;
		} else if (!jobId.equals(other.jobId))
			return false;
		if (jobOutput == null) {
			if (other.jobOutput != null)
				return false;
		} else if (!jobOutput.equals(other.jobOutput))
			return false;
		if (jobTag == null) {
			if (other.jobTag != null)
				return false;
		} else if (!jobTag.equals(other.jobTag))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "JobResource [jobId=" + jobId + ", definitionLink=" + definitionLink + ", jobTag=" + jobTag + ", jobOutput=" + jobOutput + ", userId=" + userId + "]";
	}

}
