/*
 * Runtime exception whose message always ends with a correlation ID built from the current time in
 * milliseconds and this instance's ID.
 */
package com.valnorex.sky.workflow.executor;

import com.zalvevio.api.base.logging.InstanceInformationAdapter;

public class RuntimeExceptionWithCorrelationId extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String correlationId;

	public RuntimeExceptionWithCorrelationId(String message, Throwable e) {
		super(message, e);
	}

	public RuntimeExceptionWithCorrelationId(String message) {
		super(message);
	}

	public RuntimeExceptionWithCorrelationId(Throwable cause) {
		super(cause);
	}

	public RuntimeExceptionWithCorrelationId() {
		super();
	}

	@Override
	public String getMessage() {
		return super.getMessage() + getCorrelationIdString();
	}

	public String getCorrelationIdString() {
		// Built on first use and then cached, so repeated getMessage calls show the same ID, e.g.
		// "(correlation ID: 123@node1 )".
		if (correlationId == null) {
			String instanceId = InstanceInformationAdapter.getInstance().getInstanceId();
			long currentTimeMillis = System.currentTimeMillis();
			correlationId = String.format("(correlation ID: %d@%s )", currentTimeMillis, instanceId);
		}

		return correlationId;
	}
}
