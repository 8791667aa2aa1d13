package com.valnorex.sky.workflow.executor.gx;

/**
 * Checked exception for configuration or job set-up that cannot be completed.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
