package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.WorkflowTaskSystemException;
import com.valnorex.sky.workflow.executor.jobclient.FailureStrategy;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobResourceOutput;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles a job's outputs within a batch: which files go to a temporary S3 location for child
 * jobs, which are deleted, where earlier jobs' outputs are looked up, and whether missing inputs
 * fail the job.
 */
public class JobOutputManager {

  private static final Log LOGGER = LogFactory.getLog(JobOutputManager.class);

  /**
   * Temporary base URL, always ending with '/'. It is null when the job has no job output or no
   * temp URL, meaning it is not run in a batch.
   */
  private final CloudDataPointer s3Url;
  /**
   * Both folder lists are normalised to start and end with '/', e.g. "results" becomes
   * "/results/", so they compare directly with getFolderForFile.
   */
  private final List<String> tempOutputFolders;
  private final List<String> deleteFolders;
  private final FileQueryPort s3FileQuery;
  private final String jobTempS3OutputFolder;
  private final FailureStrategy failureStrategy;

  public JobOutputManager(JobResource jobResource, FileQueryPort s3FileQuery,
      WorkflowExecutorJobDefinition jobDefinition) {
    this.s3FileQuery = s3FileQuery;
    final JobResourceOutput jobOutput = jobResource.getJobOutput();
    // Delete folders come from the job definition and apply even when there is no job output.
    deleteFolders = ensureStartsAndEndsWithSlash(nullToEmpty(jobDefinition.getDeleteFolders()));
    if (jobOutput != null) {
      s3Url = jobOutput.getTempS3Url() != null
          ? CloudDataPointerFactory.parse(ensureEndsWithSlash(jobOutput.getTempS3Url()))
          : null;
      tempOutputFolders =
          ensureStartsAndEndsWithSlash(nullToEmpty(jobOutput.getRequiredTempOutputFolders()));
      // Batch job id, used as the folder below s3Url for this job's temp outputs. Null disables
      // temp outputs in isTempOutput.
      jobTempS3OutputFolder = jobOutput.getBatchJobId();
      failureStrategy = jobOutput.getFailureStrategy() == null
          ? FailureStrategy.AT_LEAST_ONE_SUCCESS
          : jobOutput.getFailureStrategy();
    } else {
      s3Url = null;
      tempOutputFolders = Collections.emptyList();
      jobTempS3OutputFolder = null;
      failureStrategy = FailureStrategy.AT_LEAST_ONE_SUCCESS;
    }
  }

  /**
   * Elements must not be null. A null list is passed through as null, though callers always pass
   * nullToEmpty first.
   */
  private List<String> ensureStartsAndEndsWithSlash(List<String> folders) {
    if (folders != null) {
      return folders.stream().map(f -> ensureEndsWithSlash(ensureStartsWithSlash(f)))
          .collect(Collectors.toList());
    }
    return folders;
  }

  private static String ensureStartsWithSlash(String folder) {
    if (!folder.startsWith("/")) {
      return "/" + folder;
    }
    return folder;
  }

  private List<String> nullToEmpty(List<String> list) {
    return list == null ? Collections.emptyList() : list;
  }

  /**
   * Keeps null as null, so a missing temp URL stays unset.
   */
  private static String ensureEndsWithSlash(String urlOrFolder) {
    if (urlOrFolder == null) {
      return null;
    }
    return urlOrFolder.endsWith("/") ? urlOrFolder : urlOrFolder + "/";
  }

  /**
   * 
   * Returns a list of outputs located in the given folder. Searching is carried out from the
   * 'jobId' of the running job, for a given 'batchJobId', as defined by
   * {@link JobResourceOutput#getBatchJobId()}
   * 
   * @param jobId - the batch jobId for which to search for outputs
   * @param output - the subfolder within the batch output for which to search for outputs
   */
  public List<CloudDataPointer> findJobOutputs(String jobId, String output)
      throws IOExceptionUserMessage {

    if (s3Url == null) {
      throw new WorkflowTaskSystemException(
          "findJobOutputs should not be called unless the job is run as part of a batch");
    }

    String folder = ensureEndsWithSlash(output);

    // The folder is composed as s3Url, then jobId, then output with a guaranteed trailing slash.
    // It matches the layout written by createTempS3UrlForFile when jobId is the producing job's
    // batch job id.
    CloudDataPointer fullfolderPathToQuery = s3Url.append(jobId).append(folder);

    LOGGER.info("Searching for temp batch output in: " + fullfolderPathToQuery);

    // 0 means no result limit.
    List<CloudDataPointer> remoteFiles = s3FileQuery.findRemoteFiles(fullfolderPathToQuery, 0);

    // filter out the queried folder itself:
    List<CloudDataPointer> result = new ArrayList<>(remoteFiles.size());
    // The recursive listing can include the queried folder itself, which is not an output.
    for (CloudDataPointer remoteFile : remoteFiles) {
      if (!remoteFile.equals(fullfolderPathToQuery)) {
        result.add(remoteFile);
      }
    }
    return result;
  }

  /**
   * @param outputDirectory The root folder where all output files are written.
   * @param fileTransferDescription The File representation of the file being transferred.
   * @return true if deleteFolders contains the folder of the given file
   */
  public boolean outputMustBeDeleted(Path outputDirectory,
      FileTransferDescription fileTransferDescription) {
    // Exact match, so only files directly in a delete folder qualify. "/tmp/" matches /tmp/a.txt
    // but not /tmp/x/a.txt.
    String folderForFile = getFolderForFile(outputDirectory, fileTransferDescription);
    return deleteFolders.contains(folderForFile);
  }

  /**
   * 
   * @param outputDirectory - the root folder were all output files are written local filesystem.
   * @param fileTransferDescription - the description of the local file.
   * @return true if the given file needs to be uploaded to a temporary location on S3 in order to
   *         make it available to child jobs.
   */
  public boolean isTempOutput(Path outputDirectory,
      FileTransferDescription fileTransferDescription) {
    // Prefix match, so subfolders count too: "/res/" matches files in /res/sub/. Always false
    // without a batch job id.
    if (this.jobTempS3OutputFolder != null) {
      String folderForFile = getFolderForFile(outputDirectory, fileTransferDescription);
      for (String tempOutputFolder : tempOutputFolders) {
        if (folderForFile.startsWith(tempOutputFolder)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 
   * @param outputDirectory - the root folder where all output files are written
   * @param fileTransferDescription - the description of the local file to upload
   * @return the folder of the file relative to outputDirectory, starting and ending with '/'.
   */
  private static String getFolderForFile(Path outputDirectory,
      FileTransferDescription fileTransferDescription) {
    // With outputDirectory /out, /out/a/b.txt gives "/a/" and /out/b.txt gives "/".
    // Path.relativize throws IllegalArgumentException if one path is absolute and the other is
    // relative.
    Path fullPathForFile = new File(fileTransferDescription.localPath).toPath();
    Path relativePathForFile = outputDirectory.relativize(fullPathForFile);
    Path folderForFile = relativePathForFile.getParent();
    return folderForFile == null ? "/" : "/" + folderForFile.toString() + "/";
  }

  /**
   * Creates a S3 url to upload the output to a temporary location on S3 in order to allow
   * downloading for child jobs.
   * 
   * @param outputDirectory - the root folder
   * @param fileTransferDescription - the description for which the temp s3 url must be generated.
   * @return the temporary location on S3 to where the file must be uploaded.
   *         <ul>
   *         <li>On success the url ends with the file name of the upload.
   *         <li>The temp url contains the folder for the S3 url in the original S3 url, so that the
   *         same directory layout can be applied when downloading the file from the child job.
   * 
   *         </ul>
   */
  public CloudDataPointer createTempS3UrlForFile(Path outputDirectory,
      FileTransferDescription fileTransferDescription) {
    // Call only when s3Url and jobTempS3OutputFolder are set, as for files where isTempOutput
    // returns true.
    String folderForFile = getFolderForFile(outputDirectory, fileTransferDescription);
  
    File file = new File(fileTransferDescription.localPath);

    // Layout: s3Url, then batch job id, then local folder, then file name. This keeps the local
    // directory structure, so findJobOutputs can locate the file by batch job id and subfolder.
    return s3Url.append(jobTempS3OutputFolder)
          .append(folderForFile)
          .append(file.getName());
  }

  /**
   * Looks through all replaceResults for entries to fail on. Entry is the map whose values have a
   * list of replaced output values and a list of missing job output errors. Depending on the
   * configured Failure Strategy ({@link JobOutputManager#failureStrategy}) a failure is triggered
   * based on missing job output errors or missing replaced values.
   * 
   * @param parameterToReplaceJobOutputReferenceResult mapping a value that potentially contained
   *          output references to a list of replaced output references or errors in case there have
   *          been unresolvable output references ('missing job output errors')
   * @return true if an error is detected and false otherwise.
   */
  public boolean failOnMissingInput(
      Map<String, ReplaceJobOutputReferencesResult> parameterToReplaceJobOutputReferenceResult) {
    // decide on missing inputs based on failure strategy:
    switch (failureStrategy) {
      // Fails only if no parameter got any replaced value. An empty map therefore fails.
      case AT_LEAST_ONE_SUCCESS:
        // find a replaceResult that successfully replaced a job output value.
        Optional<ReplaceJobOutputReferencesResult> anySuccessfulInputReplacement =
            parameterToReplaceJobOutputReferenceResult.values().stream()
                .filter(replaceResult -> !replaceResult.getUpdatedValues().isEmpty()).findFirst();
        return !anySuccessfulInputReplacement.isPresent();

      // Fails on any unresolved output reference. An empty map therefore passes.
      case FAIL_FAST:
        // check whether any missing job output errors exist.
        boolean missingJobOutputErrorsExists =
            parameterToReplaceJobOutputReferenceResult.values().stream()
                .filter(replaceResult -> !replaceResult.getMissingJobOutputErrors().isEmpty())
                .findFirst().isPresent();
        return missingJobOutputErrorsExists;
      // Reached only if FailureStrategy gains a constant not handled here.
      default:
        throw new WorkflowTaskSystemException("Unknown failure strategy: " + failureStrategy);
    }
  }
}
