package com.valnorex.sky.workflow.executor;

import com.valnorex.sky.workflow.executor.jobclient.JobStatusReport;

/**
 * Interface to handle heartbeat delivery.
 * The implementation is responsible for reporting the status of the job to the server
 */
public interface HeartbeatSender {

	/**
	 * Interface to listen when a report is sent
	 */
	public interface OnReportSentListener {
		/**
		 * Receives the report that was delivered, once for each successful send.
		 */
		public void onSent(JobStatusReport status);
	}

	/**
	 * Start the periodic process of reporting
	 *
	 * @param status   initial status report
	 * @param listener listener to listen to any successful send of heartbeat
	 */
	public void start(JobStatusReport status, OnReportSentListener listener);

	/**
	 * Stops the heartbeat
	 */
	public void stop();
}
