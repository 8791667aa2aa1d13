/*
 * Stand-in for the Gx server client library (com.zalvevio.*): turns a transported exception back into an exception.
 */
package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;

public class ExceptionSerializer {

	public ExceptionSerializer() {
	}

	/**
	 * The stand-in's server only reports service failures, so no class needs loading.
	 */
	public ExceptionSerializer(ClassLoader classLoader) {
	}

	public Throwable recreateFromSerializableException(ThinException exception) {
		return new ServiceException(exception.getMessage());
	}
}
