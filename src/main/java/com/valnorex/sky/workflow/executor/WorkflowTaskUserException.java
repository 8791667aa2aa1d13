/*
 * Marks a job failure whose message is meant for the user: the executor logs it and sends that
 * message in a FAILED status report.
 */
package com.valnorex.sky.workflow.executor;

import com.valnorex.sky.workflow.executor.jobclient.JobStatusReport;

public class WorkflowTaskUserException extends RuntimeExceptionWithCorrelationId {

    private static final long serialVersionUID = 1L;

    private JobStatusReport statusReport = null;

    public WorkflowTaskUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkflowTaskUserException(String message) {
        super(message);
    }

    /**
     * An attached report is sent as it is, in place of the FAILED report and result URL the
     * executor would otherwise build.
     */
    public WorkflowTaskUserException(JobStatusReport statusReport, String message, Throwable cause) {
        super(message, cause);
        this.statusReport = statusReport;
    }

    public JobStatusReport getStatusReport() {
        return statusReport;
    }

    public void setStatusReport(JobStatusReport statusReport) {
        this.statusReport = statusReport;
    }

}
