/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the errors of a reference data update.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;
import java.util.List;

public class WorkflowsReferenceDataResolveResult {
	private final List<ThinException> errors;

	public WorkflowsReferenceDataResolveResult(List<ThinException> errors) {
		this.errors = errors;
	}

	public List<ThinException> getErrors() {
		return errors;
	}
}
