/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a text that is no Gx URL.
 */
package com.zalvevio.api.base.util.clcurl;

public class InvalidClcUrlException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidClcUrlException(String message) {
		super(message);
	}
}
