/*
 * Checked exception, with a message and an optional cause, that HelpParser.customText declares in
 * its throws clause.
 */
package com.valnorex.sky.workflow.executor.help;

public class HelpTextInvalidFormatException extends Exception {

	public HelpTextInvalidFormatException(String message) {
		super(message);
	}

	public HelpTextInvalidFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
