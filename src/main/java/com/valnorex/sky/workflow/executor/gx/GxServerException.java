/*
 * Unchecked exception with a message and optional cause; startJobExecution lets it pass through
 * unwrapped.
 */
package com.valnorex.sky.workflow.executor.gx;

public class GxServerException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public GxServerException(String message) {
	        super(message);
	}

	public GxServerException(String message, Throwable cause) {
	        super(message, cause);
	}

}
