package com.valnorex.sky.workflow.executor;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.WorkflowDescriptionFileHelper;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.gx.GxServerClient;
import com.valnorex.sky.workflow.executor.gx.GxServerLimitedModeException;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ServerCommandProvider {

	private final GxServerClient gxClient;
	private final FileTransferPort fileTransfer;

	@Autowired
	public ServerCommandProvider(GxServerClient gxClient, FileTransferPort fileTransfer) {
		this.gxClient = gxClient;
		this.fileTransfer = fileTransfer;
	}

	/**
	 * Downloads CPW indicated by the job definition to a temp file.
	 * NOTE: call {@link #loadDescriptionFromCPW}, and {@link #makeServerCommandForCPW} with the same installable file to avoid downloading twice.
	 *
	 * @param jobDefinition job definition holding the workflow URL
	 * @return the downloaded temp file
	 * @throws IOExceptionUserMessage if CPW cannot be downloaded
	 */
	public File downloadCPW(WorkflowExecutorJobDefinition jobDefinition) throws IOExceptionUserMessage {
		String executableWorkflowUrl = jobDefinition.getWorkflowUrl();
		// A null or empty URL is rejected before any temp file is created.
		if (!StringUtils.hasLength(executableWorkflowUrl)) {
			throw new IOExceptionUserMessage("Job Definition did not contain link to workflow:" + jobDefinition);
		}
		File installableFile = null;
		try {

			// This temp file is deleted here only when the download fails. The caller owns it and
			// should reuse it for both install and description loading.
			installableFile = File.createTempFile("installable", ".cpw");
			FileTransferDescription txDesc = new FileTransferDescription(installableFile.getAbsolutePath(),
					CloudDataPointerFactory.parse(executableWorkflowUrl));
			// A single download needs no progress listener. Its returned list is ignored, and the
			// file at the temp path is the result.
			fileTransfer.downloadFiles(Collections.singletonList(txDesc), null);
			return installableFile;

		} catch (IOException e) {
			if (installableFile != null) {
				installableFile.delete();
			}
			throw new IOExceptionUserMessage(e.getMessage(), e);
		}
	}

	public ServerCommandReference makeServerCommandForCPW(File installableCPW)
			throws IOExceptionUserMessage {
		try {
			ServerCommandReference commandReference = gxClient.installWorkflow(installableCPW);

			return commandReference;
		} catch (GxServerLimitedModeException e) {
			throw new IOExceptionUserMessage(e.getMessage(), e);
		} catch (IOException e) {
			throw new IOExceptionUserMessage("Workflow is damaged or invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * @param installableCPW the CPW file to read
	 * @return description, or null if there isn't one
	 * @throws IOExceptionUserMessage if the CPW cannot be read, or is corrupted
	 */
	public WorkflowDescription loadDescriptionFromCPW(File installableCPW) throws IOExceptionUserMessage {
		// Both streams are closed on every path, including the early return.
		try (FileInputStream fis = new FileInputStream(installableCPW); ZipInputStream zipStream = new ZipInputStream(fis)) {
			ZipEntry nextEntry = null;
			while ((nextEntry = zipStream.getNextEntry()) != null) {
				// The name must match exactly, including case and path. Only the first matching
				// entry is read.
				if (nextEntry.getName().equals("WorkflowDescription.xml")) {
					// The zip stream is positioned at this entry's data, so the loader reads just
					// this entry.
					return WorkflowDescriptionFileHelper.load(zipStream);
				}
			}
		} catch (IOException | WorkflowDescriptionFileHelper.InvalidWorkflowDescriptionException e) {
			throw new IOExceptionUserMessage("Workflow is damaged or invalid: " + e.getMessage(), e);
		}
		// An archive without the description entry yields null, not an error.
		return null;
	}
}
