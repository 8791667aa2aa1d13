/*
 * Checked exception with a message and an optional cause; the server client rewraps it when index
 * calls raise it.
 */
package com.valnorex.sky.workflow.executor.gx;

public class GxDataNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public GxDataNotFound(String message, Throwable cause) {
		super(message, cause);
	}

	public GxDataNotFound(String message) {
		super(message);
	}
}
