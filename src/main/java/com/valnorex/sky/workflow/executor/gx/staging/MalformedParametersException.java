package com.valnorex.sky.workflow.executor.gx.staging;

/**
 * Checked exception for command parameters or URLs that cannot be turned into Gx parameters.
 */
public class MalformedParametersException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedParametersException(String message) {
		super(message);
	}

	public MalformedParametersException(String message, Throwable cause) {
		super(message, cause);
	}
}
