package com.valnorex.sky.workflow;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a workflow's WorkflowDescription.xml.
 */
public final class WorkflowDescriptionFileHelper {

	private WorkflowDescriptionFileHelper() {
	}

	public static WorkflowDescription load(InputStream in) throws InvalidWorkflowDescriptionException {
		try {
			return new XmlMapper().readValue(in, WorkflowDescription.class);
		} catch (IOException e) {
			throw new InvalidWorkflowDescriptionException("Invalid workflow description: " + e.getMessage(), e);
		}
	}

	public static class InvalidWorkflowDescriptionException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidWorkflowDescriptionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
