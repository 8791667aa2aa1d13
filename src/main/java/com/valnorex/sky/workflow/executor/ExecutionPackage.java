/*
 * Describes what one command run needs: the output directory, the files to transfer, the command
 * reference and name, the parameters, the URL parameters and the user to run as. Callers learn how
 * it should run through visit, which calls one of the two Visitor methods.
 */
package com.valnorex.sky.workflow.executor;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The instructions necessary to execute a command
 */
public interface ExecutionPackage {

	/**
	 * The package picks which method to call, so callers need no type checks to choose between API
	 * and command-line execution.
	 */
	public interface Visitor<T> {
		T visitApiExecution(ExecutionPackage executionPackage) throws Exception;

		T visitCltExecution(ExecutionPackage executionPackage) throws Exception;
	}

	public <T> T visit(Visitor<T> visitor) throws Exception;

	public Path getOutputDirectory();

	public List<FileTransferDescription> getFileTransferList();

	public ServerCommandReference getCommandReference();

	public Optional<Map<String, List<String>>> getParameters();

	public List<DataURL> getURLParameters();

	public String getCommandName();

	public Credentials getExecuteAsUser();
}
