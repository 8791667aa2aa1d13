/*
 * Immutable report of a job's progress that JobHandlerClient.sendJobStatusReport sends with PUT to
 * the status endpoint. Its toString also feeds that method's debug log and the
 * JobNotFoundException message. jobId, message and reportType are required, while metrics and
 * resultUrl may be null.
 */
package com.valnorex.sky.workflow.executor.jobclient;

import org.springframework.util.Assert;

/**
 * Describes the model of data used in HTTP messages used by the workflow
 * executor to <em>report</em> job progress to the JobHandler.
 *
 */
public final class JobStatusReport {

	private final String jobId;
	private final String message;
	private final JobMetrics metrics;
	private final JobUpdateType reportType;
	private final String resultUrl;

	/**
	 * Shorthand for reports without a result URL; it delegates with a null resultUrl.
	 */
	public JobStatusReport(String jobId, String message, JobMetrics metrics, JobUpdateType reportType) {
		this(jobId, message, metrics, reportType, null);
	}
	
	public JobStatusReport(String jobId, String message, JobMetrics metrics, JobUpdateType reportType, String resultUrl) {
		super();
		// Spring's Assert.notNull throws IllegalArgumentException with the given text, so a report
		// missing jobId, message or reportType cannot be built. The checks run before any field is
		// assigned.
		Assert.notNull(jobId, "Job ID not specified");
		Assert.notNull(message, "Message not specified");
		Assert.notNull(reportType, "Report type not specified");
		this.jobId = jobId;
		this.message = message;
		// metrics is not checked and may be null, and equals and hashCode handle that case.
		this.metrics = metrics;
		this.reportType = reportType;
		this.resultUrl = resultUrl;
	}

	public JobUpdateType getReportType() {
		return reportType;
	}

	public JobMetrics getMetrics() {
		return metrics;
	}

	public String getMessage() {
		return message;
	}

	public String getJobId() {
		return jobId;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields that equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((metrics == null) ? 0 : metrics.hashCode());
		result = prime * result + ((reportType == null) ? 0 : reportType.hashCode());
		result = prime * result + ((resultUrl == null) ? 0 : resultUrl.hashCode());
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
		JobStatusReport other = (JobStatusReport) obj;
		if (jobId == null) {
			if (other.jobId != null)
				return false;
		} else if (!jobId.equals(other.jobId))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (metrics == null) {
			if (other.metrics != null)
				return false;
		} else if (!metrics.equals(other.metrics))
			return false;
		// reportType is an enum, so an identity comparison is enough here.
		if (reportType != other.reportType)
			return false;
		if (resultUrl == null) {
			if (other.resultUrl != null)
				return false;
		} else if (!resultUrl.equals(other.resultUrl))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "JobStatusReport [jobId=" + jobId + ", message=" + message + ", metrics=" + metrics + ", reportType=" + reportType + ", resultUrl=" + resultUrl + "]";
	}

}
