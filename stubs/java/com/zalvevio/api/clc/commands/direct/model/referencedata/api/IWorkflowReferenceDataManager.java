/*
 * Stand-in for the Gx server client library (com.zalvevio.*): resolves the reference data of the installed workflows.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.api;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;

public interface IWorkflowReferenceDataManager {
	WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflows(DirectControllable controllable) throws GreenButtonSolutionError;
}
