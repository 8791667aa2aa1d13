/*
 * Stand-in for the Gx server client library (com.zalvevio.*): reference data that cannot be resolved, with a message for people.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

public class GreenButtonSolutionError extends Exception {
	private static final long serialVersionUID = 1L;
	private final String humanMessage;

	public GreenButtonSolutionError(String message, String humanMessage) {
		super(message);
		this.humanMessage = humanMessage;
	}

	public String getHumanMessage() {
		return humanMessage;
	}
}
