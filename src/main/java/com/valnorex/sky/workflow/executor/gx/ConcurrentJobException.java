/*
 * Checked exception that carries only a message string and no cause.
 */
package com.valnorex.sky.workflow.executor.gx;

public class ConcurrentJobException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ConcurrentJobException(String message) {
	        super(message);
	}

}
