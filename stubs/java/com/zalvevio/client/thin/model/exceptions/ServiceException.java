/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a failed server call.
 */
package com.zalvevio.client.thin.model.exceptions;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
