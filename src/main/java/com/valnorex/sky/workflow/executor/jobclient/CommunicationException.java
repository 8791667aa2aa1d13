package com.valnorex.sky.workflow.executor.jobclient;

/**
 * Thrown when the job handler cannot be reached or answers with an unexpected status.
 */
public class CommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
