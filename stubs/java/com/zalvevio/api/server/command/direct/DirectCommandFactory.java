/*
 * Stand-in for the Gx server client library (com.zalvevio.*): gives the server's direct commands, run in this process.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataManager;
import com.zalvevio.api.server.facade.model.CLCServerFacade;

public final class DirectCommandFactory {

	private DirectCommandFactory() {
	}

	public static Object createServerProxy(Class<?> type, ClassLoader classLoader, CLCServerFacade facade) {
		if (type != IWorkflowReferenceDataManager.class) {
			throw new IllegalArgumentException("No direct command for " + type.getName());
		}
		IWorkflowReferenceDataManager manager = facade::resolveWorkflowReferenceData;
		return manager;
	}
}
