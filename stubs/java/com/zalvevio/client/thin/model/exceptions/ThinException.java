/*
 * Stand-in for the Gx server client library (com.zalvevio.*): an exception as the server transports it.
 */
package com.zalvevio.client.thin.model.exceptions;

import java.io.Serializable;

public class ThinException implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String message;

	public ThinException(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
