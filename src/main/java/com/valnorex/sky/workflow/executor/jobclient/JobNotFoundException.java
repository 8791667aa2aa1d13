/*
 * Checked exception that JobHandlerClient throws when the job handler answers a status report with
 * 409 Conflict.
 */
package com.valnorex.sky.workflow.executor.jobclient;

public class JobNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public JobNotFoundException() {
		super();
	}
	
	public JobNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
