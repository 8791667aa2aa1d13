/*
 * Keeps the values given to its constructor in final fields and returns them as they are. Two
 * values are read fresh on each call instead: the parameters come from the job definition, and the
 * command name is derived from the command reference through CltUtils. visit chooses how the
 * command runs: the command-line path when the job definition has a non-empty parameter map,
 * otherwise the API path.
 */
package com.valnorex.sky.workflow.executor;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.clt.CltUtils;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Simple POJO class to hold the necessary info required for successful invocation of a command.
 */
public class LocalExecutionPackage implements ExecutionPackage {

	private final Path outputDirectory;
	private final WorkflowExecutorJobDefinition jobDefinition;
	private final List<DataURL> urlParams;
	private final List<FileTransferDescription> fileTransferList;
	private final ServerCommandReference commandReference;
	private final Credentials executeAsUser;

	public LocalExecutionPackage(Path outputDirectory, WorkflowExecutorJobDefinition jobDefinition, List<DataURL> urlParams,
			List<FileTransferDescription> fileTransferList, ServerCommandReference commandReference, Credentials executeAsUser) {
		this.outputDirectory = outputDirectory;
		this.jobDefinition = jobDefinition;
		this.urlParams = urlParams;
		this.fileTransferList = fileTransferList;
		this.commandReference = commandReference;
		this.executeAsUser = executeAsUser;
	}

	@Override
	public Path getOutputDirectory() {
		return outputDirectory;
	}

	@Override
	public List<FileTransferDescription> getFileTransferList() {
		return fileTransferList;
	}

	@Override
	public ServerCommandReference getCommandReference() {
		return commandReference;
	}

	@Override
	public String getCommandName() {
		return CltUtils.getCommandOptionName(getCommandReference());
	}

	@Override
	public Credentials getExecuteAsUser() {
		return executeAsUser;
	}

	@Override
	public Optional<Map<String, List<String>>> getParameters() {
		// Passed on as the job definition returns it, so a present but empty map is not turned
		// into an empty Optional.
		return jobDefinition.getParameters();
	}

	private boolean hasCommandLineParameters() {
		// Absent parameters and an empty map both count as none, so either one leads to the API
		// path.
		return jobDefinition.getParameters().isPresent() && !jobDefinition.getParameters().get().isEmpty();
	}

	@Override
	public <T> T visit(Visitor<T> visitor) throws Exception {
		// The check is made on every visit call, so it reflects the job definition at that moment.
		if (hasCommandLineParameters()) {
			return visitor.visitCltExecution(this);
		} else {
			return visitor.visitApiExecution(this);
		}
	}

	@Override
	public List<DataURL> getURLParameters() {
		return urlParams;
	}
}
