/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the state of a process on the server. The in-memory server runs each command to its end within execute.
 */
package com.zalvevio.client.thin.model.processes;

import com.zalvevio.client.thin.model.exceptions.ThinException;
import java.util.List;

public class ClcProcessReflection {
	private final String description;
	private final List<ThinException> processExceptions;

	public ClcProcessReflection(String description, List<ThinException> processExceptions) {
		this.description = description;
		this.processExceptions = processExceptions;
	}

	public boolean isDone() {
		return true;
	}

	public int getProgress() {
		return 100;
	}

	public String getStatusDescription() {
		return processExceptions.isEmpty() ? "Done" : "Failed";
	}

	public String getDescription() {
		return description;
	}

	public List<ThinException> getProcessExceptions() {
		return processExceptions;
	}
}
