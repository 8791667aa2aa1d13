package com.valnorex.sky.workflow.executor.jobclient;

/**
 * Sent as reportType; RUNNING is interim, FAILED and COMPLETED are final.
 */
public enum JobUpdateType {

	/**
	 * <p>
	 * Just an update from the progress of the job. We don't know yet if will
	 * complete successfully or not.
	 * </p>
	 *
	 */
	RUNNING,

	/**
	 * <p>
	 * The job has finished unsuccessfully.
	 * </p>
	 *
	 */
	FAILED,

	/**
	 * <p>
	 * The job has finished successfully.
	 * </p>
	 *
	 */
	COMPLETED

};
