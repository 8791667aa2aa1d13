/*
 * Submits workflow jobs to the server and reports their status. startJobExecution dispatches an
 * ExecutionPackage through a visitor to one of two paths. One is a direct facade call; the other
 * is a command-line run through CltSession after its argument list is built. getJobReport later
 * polls a job, using CltSession when the id matches the current CLT session id and the facade
 * otherwise. The status field is shared mutable state: it is reset on every submission and updated
 * by API polls. The ClcServerOperations helper is created lazily from the first session obtained
 * and reused afterwards.
 */
package com.valnorex.sky.workflow.executor.gx;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.clientserver.session.ServerSession;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.valnorex.sky.workflow.executor.ClcServerExecutionStatus;
import com.valnorex.sky.workflow.executor.Credentials;
import com.valnorex.sky.workflow.executor.ExecutionPackage;
import com.valnorex.sky.workflow.executor.clt.CltSession;
import com.valnorex.sky.workflow.executor.clt.CommandLineParameterUtil;
import com.valnorex.sky.workflow.executor.gx.staging.ClcServerOperations;
import com.valnorex.sky.workflow.executor.gx.staging.MalformedParametersException;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;
import com.valnorex.sky.workflow.executor.transfer.DataURL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GxServerClient {

	/**
	 * Expected exit code used to judge status right after submission and by the one-argument
	 * getJobReport.
	 */
	private static final int CLT_EXIT_CODE_FROM_SUBMIT_JOB_COMMAND = 0;
	private static final Logger LOGGER = LoggerFactory.getLogger(GxServerClient.class);
	/**
	 * Splits off an optional leading 'xxxException: ' or 'xxxError: ' prefix; the named group
	 * message keeps the rest, e.g. 'java.io.IOException: disk full' gives 'disk full'. Because .
	 * excludes line breaks by default, only text containing them fails to match.
	 */
	private static Pattern exceptionMessagePattern = Pattern.compile("(.*(Exception|Error): )?(?<message>.*)");

	private final GxSessionProvider sessionProvider;
	private final GxPersistenceModelLocations persistenceModelLocations;
	private final Credentials gxUser;
	/**
	 * Created lazily by getServerOperations and then reused; setServerOperations can replace it.
	 */
	private ClcServerOperations serverOperations;
	CltSession cltSession;
	/**
	 * Latest status text and progress of the current API job; replaced on each submission and
	 * updated by getApiJobStatus.
	 */
	ClcServerExecutionStatus status = new ClcServerExecutionStatus();

	@Autowired
	public GxServerClient(GxSessionProvider sessionProvider, GxPersistenceModelLocations persistenceModelLocations,
			CltSession cltSession, @Value("${clc.server.auth.user}") String gxUserId,
			@Value("${clc.server.auth.pass}") String gxPass) {
		this.sessionProvider = sessionProvider;
		this.persistenceModelLocations = persistenceModelLocations;
		this.cltSession = cltSession;
		// Default account for CLT runs when the package names no user.
		this.gxUser = new Credentials(gxUserId, gxPass);
	}

	public GxJobStatus startJobExecution(ExecutionPackage executionPackage) throws InitializationException {
		try {
			// Resets the shared status before dispatch, so text and progress from an earlier job
			// do not carry over into this one.
			status = new ClcServerExecutionStatus();
			// Both visitor branches ignore their argument e and pass the outer executionPackage
			// on.
			return executionPackage.visit(new ExecutionPackage.Visitor<GxJobStatus>() {
				@Override
				public GxJobStatus visitApiExecution(ExecutionPackage e)
						throws ServiceException, JobNotFoundExceptionGx {
					return startExecuteWorkflowApiJob(executionPackage);
				}

				@Override
				public GxJobStatus visitCltExecution(ExecutionPackage e)
						throws InitializationException, GxServerException, ServiceException {
					return startExecuteWorkflowCltJob(executionPackage);
				}
			});
		}catch (RuntimeException e) {
			// Unchecked exceptions, including GxServerException and the IllegalArgumentException
			// from reindexing, pass through unwrapped; only checked ones become
			// InitializationException.
			throw e;
		} catch (Exception e) {
			throw new InitializationException("Error submitting job " + executionPackage, e);
		}
	}

	private GxJobStatus startExecuteWorkflowApiJob(ExecutionPackage lep)
			throws ServiceException, JobNotFoundExceptionGx {
		// execute returns the server process id, which is polled once immediately so the caller
		// gets an initial RUNNING or finished status.
		String gxProcessId = sessionProvider.getSession().getFacade().execute(lep.getCommandReference());
		return getJobReport(gxProcessId);
	}

	public List<ServerCommandReference> getServerCommandRefsLoaded() throws ServiceException {
		return sessionProvider.getSession().getFacade().getServerCommandRefsLoaded();
	}

	public List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException {
		return sessionProvider.getSession().getFacade().getInstalledPlugins();
	}

	private GxJobStatus startExecuteWorkflowCltJob(ExecutionPackage lep)
			throws InitializationException, GxServerException, ServiceException {
		Credentials user;
		List<String> cltParameters;
		try {
			// With an explicit user, every server user except root is deleted first. The provided
			// account then becomes the only non-root user, which also affects all later jobs on
			// that server.
			if (lep.getExecuteAsUser() != null) {
				user = lep.getExecuteAsUser();
				LOGGER.info("Using provided user");
				// Remove all other users (except root) before adding the provided user
				removeAllExistingUsers();
				addUser(user.userId, user.password);
			} else {
				LOGGER.info("Using default user");
				user = gxUser;
			}
			// Throws InitializationException unless the command carries WorkflowCommandParameters.
			ClcUrlParameter destinationUrl = getDestinationUrl(lep.getCommandReference());
			// The destination is indexed before the CLT arguments are built.
			getServerOperations().forceGxIndex(destinationUrl.getClcUrl());
			
			cltParameters = generateCltParameters(lep, lep.getParameters(),  destinationUrl.getClcUrl());
		} catch (MalformedParametersException e) {
			throw new InitializationException(e);
		} catch (GxDataNotFound e) {
			throw new InitializationException("Data not found", e);
		}
		
		
		// Runs outside the try, so its failures are not converted by the catch blocks above.
		cltSession.execute(user.userId, user.password, cltParameters);

		// Status is read right after the run, with 0 as the expected exit code.
		return cltSession.determineCurrentJobStatus(CLT_EXIT_CODE_FROM_SUBMIT_JOB_COMMAND);
	}
	
	/**
	 * Produces just '-A <command name>'.
	 */
	protected List<String> generateGetParamsParameters(ExecutionPackage executionPackage) {
		ArrayList<String> parameters = new ArrayList<>();
		parameters.add("-A");
		parameters.add(executionPackage.getCommandName());
		return parameters;	
	}
	

	/**
	 * Builds '-D true -A <command> [-d <destination>]' followed by a '--name value' pair for every
	 * value of every job parameter, in the map's key iteration order. A value equal to an input's
	 * S3 URL is first swapped for an encoded element index. Every encoded index is then replaced
	 * by the matching converted URL string. For example, a value equal to the second input's S3
	 * URL becomes clcUrls.get(1).asString().
	 */
	protected List<String> generateCltParameters(ExecutionPackage executionPackage,
			Optional<Map<String, List<String>>> jobParameters,
			String destinationClcUrl) throws InitializationException, MalformedParametersException, GxDataNotFound {
		
		ArrayList<String> parameters = new ArrayList<>();
		parameters.add("-D");
		parameters.add("true");
		parameters.add("-A");
		parameters.add(executionPackage.getCommandName());
		if (destinationClcUrl!= null) {
			parameters.add("-d");
			parameters.add(destinationClcUrl);		}
		
		// Without job parameters, inputs are neither converted nor reindexed.
		if(jobParameters.isPresent()) {
			List<DataURL> inputDataURLs = executionPackage.getURLParameters();

			// Indexes found by position in inputDataURLs are later used against clcUrls, so the
			// two lists must line up position by position.
			List<ClcUrl<?>> clcUrls = convert(inputDataURLs);
			forceReindexOfInputFiles(clcUrls);

			
			List<String> commandLineParameters = new ArrayList<>();
			for(String parameterName : jobParameters.get().keySet()) {
				for(String parameter : jobParameters.get().get(parameterName)) {
					// When several inputs share the same S3 URL, the first matching position is
					// used.
					String parameterValueOrElementIndex = replaceWithElementIndex(parameter, inputDataURLs);
					commandLineParameters.add(getCltParameterName(parameterName));
					commandLineParameters.add(parameterValueOrElementIndex);
				}
			}
			// Any value recognised by isElementReference is resolved, whether it was encoded above
			// or supplied in that form.
			List<String> transformedCommandLineParameters = commandLineParameters.stream()
					.map(p -> transformCommandLineParameter(clcUrls, p)).collect(Collectors.toList());
			parameters.addAll(transformedCommandLineParameters);
		}
		
		return parameters;
	}
	
	private static String getCltParameterName(String parameterName) {
		return "--" + parameterName;
	}
	
	/**
	 * Linear scan comparing each input's S3 URL string exactly. A match at the third input encodes
	 * index 2; with no match, the value is returned unchanged.
	 */
	private String replaceWithElementIndex(String parameterValue, List<DataURL> inputDataURLs) {
		String result = parameterValue;
		int index = 0;
		for(DataURL dataURL : inputDataURLs) {
			if(dataURL.getS3URL().toString().equals(parameterValue)) {
				result = CommandLineParameterUtil.encodeIndex(index);
				break;
			}
			index++;
		}
		return result;
	}

	private void forceReindexOfInputFiles(List<ClcUrl<?>> clcUrls)
			throws MalformedParametersException, InitializationException {
		// Only server-object URLs are reindexed. GxDataNotFound is wrapped as
		// IllegalArgumentException because the lambda cannot throw checked exceptions, so it
		// leaves generateCltParameters unchecked.
		clcUrls.stream().filter(url -> url instanceof ClcServerObjectUrl).forEach(url -> {
			try {
				getServerOperations().forceGxIndex(url.asString());
			} catch (GxDataNotFound e) {
				throw new IllegalArgumentException(e);
			}
		});
	}

	private List<ClcUrl<?>> convert(List<DataURL> dataURLs) throws MalformedParametersException, InitializationException {
		return getServerOperations().createClcUrlNameBasedFromDataURLs(dataURLs, persistenceModelLocations);
	}

	/**
	 * Replaces all element references with the correct clc urls String. All normal
	 * parameters will be untouched.
	 */
	private String transformCommandLineParameter(List<ClcUrl<?>> inputClcUrls, String commandLineParameter) {
		if (CommandLineParameterUtil.isElementReference(commandLineParameter)) {
			int index = CommandLineParameterUtil.decodeIndex(commandLineParameter);
			// Throws IndexOutOfBoundsException if the decoded index lies beyond the converted
			// list.
			ClcUrl<?> url = inputClcUrls.get(index);
			return url.asString();
		}
		return commandLineParameter;
	}



	
	
	protected ClcUrlParameter getDestinationUrl(ServerCommandReference workflowCmdRef)
			throws InitializationException {
		ServerCommandParameters cmp = workflowCmdRef.getCommandParameters();
		if (cmp instanceof WorkflowCommandParameters) {
			WorkflowCommandParameters commandParameters = (WorkflowCommandParameters) cmp;
			return commandParameters.getServerWorkflowDestination();
		} else {
			// Any other parameter type is rejected, and the message names the actual class.
			throw new InitializationException(
					"Expected " + WorkflowCommandParameters.class.getSimpleName() + " but got " + cmp.getClass().getName());
		}
	}

	private void addUser(String userId, String password) throws GxServerException, ServiceException {
			sessionProvider.getSession().getFacade().addUser(userId, password, new UserMetainformation());
	}

	private void removeAllExistingUsers() throws ServiceException {
		
		CLCServerFacade api = sessionProvider.getSession().getFacade();
		
		try {
			// Dropping 'root' from the returned list keeps that account. The list must be mutable,
			// or remove throws UnsupportedOperationException.
			List<String> users = api.getUsers();
			users.remove("root");
			for(String user: users) {
				api.removeUser(user);
			}
		} catch (ServiceException e) {
			// Logs and rethrows unchanged, so removal stops at the first failing user and leaves
			// earlier removals in place.
			LOGGER.error("Failed to remove existing users", e);
			throw e;
		}
	}

	/**
	 * Expected exit code is mainly relevant for CLT jobs.
	 * 
	 * @throws JobNotFoundExceptionGx
	 */
	public GxJobStatus getJobReport(String jobId, int expectedExitCode) throws JobNotFoundExceptionGx {
		// A job counts as CLT only if its id equals the current CltSession id; any other id,
		// including a previous CLT id, is queried through the facade.
		if (isCltJob(jobId)) {
			return getCltJobStatus(expectedExitCode);
		} else {
			return getApiJobStatus(jobId);
		}
	}

	public GxJobStatus getJobReport(String jobId) throws JobNotFoundExceptionGx {
		return getJobReport(jobId, CLT_EXIT_CODE_FROM_SUBMIT_JOB_COMMAND);
	}

	private boolean isCltJob(String jobId) {
		// The null checks send a missing session or id to the API path.
		return cltSession != null && cltSession.getId() != null && cltSession.getId().equals(jobId);
	}

	private GxJobStatus getCltJobStatus(int expectedExitCode) {
		return cltSession.determineCurrentJobStatus(expectedExitCode);
	}

	GxJobStatus getApiJobStatus(String gxJobId) throws JobNotFoundExceptionGx {
		GxJobStatus gxStatus;
		try {
			ServerSession session = sessionProvider.getSession();
			CLCServerFacade facade = session.getFacade();

			ClcProcessReflection processStatus = facade.getSessionProcess(gxJobId);
			// Once done, the first process exception decides FAILED and supplies the status text;
			// with no exceptions the result is COMPLETED with 'Success'.
			if (processStatus.isDone()) {
				JobUpdateType reportStatus;
				List<ThinException> processExceptions = processStatus.getProcessExceptions();
				if (processExceptions.isEmpty()) {
					reportStatus = JobUpdateType.COMPLETED;
					status.updateStatus("Success");
				} else {
					ThinException firstException = processExceptions.get(0);
					reportStatus = JobUpdateType.FAILED;
					status.updateError(firstException.getMessage());
					LOGGER.error("Gx job '" + processStatus.getDescription() + "' failed with: " + firstException.getMessage());
				}

				// The output is read before the terminated process is removed.
				ServerCommandOutput executionMetadata = facade.getProcessOutput(gxJobId);

				facade.doRemoveTerminatedProcess(gxJobId);
				// Progress is set to 100 for both success and failure.
				status.updateProgress(100);

				gxStatus = new GxJobStatus(reportStatus, status.getStatus(), gxJobId, executionMetadata);
			} else { // !isDone
				int progress = processStatus.getProgress();
				String statusDescription = processStatus.getStatusDescription();
				status.updateStatus(statusDescription);
				status.updateProgress(progress);

				// Running jobs report the server's status text and progress through the shared
				// status object.
				gxStatus = new GxJobStatus(JobUpdateType.RUNNING, status.getStatus(), gxJobId);
			}

			return gxStatus;
		} catch (ServiceException e) {
			// Any service error while polling, not only a missing process, is reported as
			// JobNotFoundExceptionGx.
			throw new JobNotFoundExceptionGx(e);
		}

	}

	public void applyWorkflowOutputPath(ServerCommandReference command, List<DataURL> outputDataURLs)
			throws MalformedParametersException {
		ClcServerOperations cOps = getServerOperations();
		// Passes the persistence locations to the helper together with the command and the
		// outputs.
		cOps.applyWorkflowDestination(command, outputDataURLs, persistenceModelLocations);
	}

	public ServerCommandReference installWorkflow(File cpwFile) throws GxServerException, IOException {
	
		ClcServerOperations cOps = getServerOperations();
		try {
			return cOps.installWorkflowCPW(cpwFile);
		} catch (ServiceException e) {
			// Only ServiceException is wrapped with the file path; IOException propagates as is.
			throw new GxServerException("Unable to install workflow from file " + cpwFile.getAbsolutePath(), e);
		}
	}

	public GxPersistenceModelLocations getPersistenceModelLocations() {
		return persistenceModelLocations;
	}
	
	protected  ClcServerOperations   getServerOperations() {
		// Not synchronized; the session obtained on the first call is bound into the helper for
		// all later calls.
		if(serverOperations == null) {
			serverOperations = new ClcServerOperations(sessionProvider.getSession());
		}
		return serverOperations;
	}
	
	/**
	 * Package-private override that replaces the lazily created helper.
	 */
	void setServerOperations(ClcServerOperations serverOperations) {
		this.serverOperations = serverOperations;
	}

	/** Update reference data for resident Workflows on the Gx Server
	 * 
	 * @throws GxWorkflowReferenceException if update fails
	 */
	public void updateWorkflowReferenceData(DirectControllable directControllable) throws GxWorkflowReferenceException {
		ClcServerOperations cOps = getServerOperations();
		try {
			WorkflowsReferenceDataResolveResult workflowUpdateResult = cOps.updateWorkflowReferenceData(directControllable);
			List<ThinException> errors = workflowUpdateResult.getErrors();
			// A null or empty error list means success. Otherwise every error is logged and the
			// first one is recreated as the cause of the thrown exception.
			if (errors != null && !errors.isEmpty()) {
				//log all errors
				ExceptionSerializer es = new ExceptionSerializer(getClass().getClassLoader());
				for (ThinException error : errors) {
					LOGGER.error(error.getMessage(), es.recreateFromSerializableException(error));
				}
				
				//throw initial error to flag broken workflow update
				throw new GxWorkflowReferenceException("Unable to update workflow references", es.recreateFromSerializableException(errors.get(0)));
			}
		} catch (GreenButtonSolutionError greenButtonSolutionError) {
			// The regex strips an exception-class prefix from the message. A null message leaves
			// the new exception's message null, and getHumanMessage is used only when the regex
			// fails to match.
			String greenMessage = greenButtonSolutionError.getMessage();
			String message = null;
			if (greenMessage != null) {
				Matcher matcher = exceptionMessagePattern.matcher(greenMessage); 
				if (matcher.matches()) {
					message = matcher.group("message");
				} else {
					message = greenButtonSolutionError.getHumanMessage();
				}
			}
			throw new GxWorkflowReferenceException(message, greenButtonSolutionError);
		}
	}
}
