/*
 * Wraps another file transfer port to apply job output rules to uploads, while downloads pass
 * straight through. An upload walks the same list twice. The first pass sends each file the output
 * manager marks as temporary output to a derived temp cloud location. The second pass sends each
 * file not marked for deletion to its own destination and reports the others to the listener as
 * skipped. Only the second pass's result is returned.
 */
package com.valnorex.sky.workflow.executor;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;
import com.valnorex.sky.workflow.executor.transfer.JobOutputManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobFileTransfer implements FileTransferPort {

	private final static Log LOGGER = LogFactory.getLog(JobFileTransfer.class);
	private final FileTransferPort defaultFileTransfer;
	private final Path outputDirectory;
	private final JobOutputManager jobOutputManager;

	public JobFileTransfer(FileTransferPort defaultFileTransfer, JobOutputManager jobOutputManager, Path outputDirectory) {
		this.defaultFileTransfer = defaultFileTransfer;
		this.jobOutputManager = jobOutputManager;
		this.outputDirectory = outputDirectory;
	}

	@Override
	public List<FileTransferDescription> downloadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
		return defaultFileTransfer.downloadFiles(files, listener);
	}

	@Override
	public List<FileTransferDescription> uploadFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
		// Temp copies go first, so a failure there throws before any regular upload starts.
		uploadTempJobOutputFiles(files, listener);
		return uploadFilterOutputsToDelete(files, listener);
	}

	private List<FileTransferDescription> uploadFilterOutputsToDelete(List<FileTransferDescription> files,
			FileTransferPort.OnTransferListener listener) throws IOExceptionUserMessage {
		List<FileTransferDescription> filesToUpload = new ArrayList<>(files.size());
		for (FileTransferDescription file : files) {
			// A file that is both temporary and marked for deletion still got its temp copy in the
			// first pass, but gets no regular upload.
			if (jobOutputManager.outputMustBeDeleted(outputDirectory, file)) {
				listener.onSkipped(file);
			} else {
				filesToUpload.add(file);
			}
		}

		return defaultFileTransfer.uploadFiles(filesToUpload, listener);
	}

	private void uploadTempJobOutputFiles(List<FileTransferDescription> files, OnTransferListener listener) throws IOExceptionUserMessage {
		List<FileTransferDescription> requiredTempUploads = new ArrayList<>(files.size());
		for (FileTransferDescription fileTransferDescription : files) {
			if (jobOutputManager.isTempOutput(outputDirectory, fileTransferDescription)) {
				CloudDataPointer s3TempUrlForFile = jobOutputManager.createTempS3UrlForFile(outputDirectory, fileTransferDescription);
				LOGGER.info("Uploading " + fileTransferDescription.localPath + " to temp batch output " + s3TempUrlForFile);
				// Keeps the local path and etag and swaps in the temp destination.
				requiredTempUploads
						.add(new FileTransferDescription(fileTransferDescription.localPath, s3TempUrlForFile, fileTransferDescription.etag));
			}
		}
		// Runs even when no file is temporary, and its result is discarded, so temp uploads never
		// appear in the list uploadFiles returns.
		defaultFileTransfer.uploadFiles(requiredTempUploads, listener);
	}
}
