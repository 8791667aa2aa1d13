package com.valnorex.sky.workflow.executor;

import com.amazonaws.util.StringUtils;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.logging.ExecutionInformationContinuousRetriever;
import com.zalvevio.api.base.logging.InstanceInformationAdapter;
import com.zalvevio.api.base.logging.InstanceInformationPort;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.api.FileReference;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.api.WorkflowExecutorResult;
import com.valnorex.sky.workflow.executor.gx.GxJobStatus;
import com.valnorex.sky.workflow.executor.gx.GxPersistenceModelLocations;
import com.valnorex.sky.workflow.executor.gx.GxServerClient;
import com.valnorex.sky.workflow.executor.gx.GxWorkflowReferenceException;
import com.valnorex.sky.workflow.executor.gx.InitializationException;
import com.valnorex.sky.workflow.executor.gx.JobNotFoundExceptionGx;
import com.valnorex.sky.workflow.executor.gx.staging.MalformedParametersException;
import com.valnorex.sky.workflow.executor.jobclient.CommunicationException;
import com.valnorex.sky.workflow.executor.jobclient.JobHandlerClient;
import com.valnorex.sky.workflow.executor.jobclient.JobMetrics;
import com.valnorex.sky.workflow.executor.jobclient.JobNotFoundException;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobStatusReport;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;
import com.valnorex.sky.workflow.executor.joblog.JobLogWriter;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.FileQueryPort;
import com.valnorex.sky.workflow.executor.transfer.FileTransferDescription;
import com.valnorex.sky.workflow.executor.transfer.FileTransferHelper;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;
import com.valnorex.sky.workflow.executor.transfer.JobOutputManager;
import com.valnorex.sky.workflow.executor.transfer.ReplaceJobOutputReferencesResult;
import com.valnorex.sky.workflow.executor.transfer.S3ClcPersistenceReference;
import com.valnorex.sky.workflow.executor.transfer.UrlParameterHelper;
import com.valnorex.sky.workflow.executor.transfer.UrlValidatorPort;
import com.valnorex.sky.workflow.executor.transfer.WorkflowExecutorResultFactory;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Implements workflow execution via Gx client.
 */
public class ExecuteWorkflowTask implements WorkflowTask {
    /**
     * The execution metadata is written into the output directory under this name before that
     * directory is scanned, so it is uploaded with the other result files.
     */
    private static final String METADATA_FILENAME = "ServerCommandOutput.xml";
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteWorkflowTask.class);
    /**
     * Sends periodic RUNNING reports during the phases in which run does not report itself; it is
     * started and stopped several times within one run.
     */
    private final HeartbeatSender heartbeatSender;
    private final GxServerClient gxClient;
    private final JobHandlerClient jobHandler;
    /**
     * Used directly for the write-access probe and for downloads; result uploads go through
     * jobFileTransfer, which is built around it.
     */
    private final FileTransferPort defaultFileTransfer;
    private final ServerCommandProvider commandProvider;
    private final UrlValidatorPort urlValidator;
    private final FileQueryPort fileQuery;
    /**
     * Assigned at the start of each run call; every report builder and the result summary read its
     * job id, so none of them can be used before run sets it.
     */
    private JobResource jobResource;
    /**
     * Destination URL plus a "<jobName>-<jobId>/" folder; null until
     * validateDestinationUrlAndSetOutputUrl succeeds, which the failure paths rely on to decide
     * whether anything can be uploaded.
     */
    private CloudDataPointer outputUrl;
    /**
     * Watches the job log file; writeLogAndResultFile uploads nothing unless this reports the log
     * as modified.
     */
    private FileWatcher jobLogFileWatcher;
    /**
     * Per-run upload helper that combines the default transfer, this run's JobOutputManager and
     * its output directory.
     */
    private FileTransferPort jobFileTransfer;

    /**
     * Writes one job-log line for each uploaded or skipped file, with the remote URL masked for
     * logging.
     */
    private final FileTransferPort.OnTransferListener uploadListener = new FileTransferPort.OnTransferListener() {
        @Override
        public void onTransfer(FileTransferDescription desc) {
            JobLogWriter jobLogger = JobLogWriter.getInstance();
            jobLogger.log(MessageFormat.format("Upload: {0} ", DataURL.getMaskedS3UrlForLogging(desc.remotePath)));
        }

        @Override
        public void onSkipped(FileTransferDescription desc) {
            JobLogWriter jobLogger = JobLogWriter.getInstance();
            jobLogger.log(MessageFormat.format("Skipped upload: {0} ", DataURL.getMaskedS3UrlForLogging(desc.remotePath)));
        }
    };

    /**
     * Same as the upload listener, but for the download phase.
     */
    private final FileTransferPort.OnTransferListener downloadListener = new FileTransferPort.OnTransferListener() {
        @Override
        public void onTransfer(FileTransferDescription desc) {
            JobLogWriter jobLogger = JobLogWriter.getInstance();
            jobLogger.log(MessageFormat.format("Download: {0} ", DataURL.getMaskedS3UrlForLogging(desc.remotePath)));
        }

        @Override
        public void onSkipped(FileTransferDescription desc) {
            JobLogWriter jobLogger = JobLogWriter.getInstance();
            jobLogger.log(MessageFormat.format("Skipped download: {0} ", DataURL.getMaskedS3UrlForLogging(desc.remotePath)));
        }
    };

    /**
     * Only stores collaborators; run assigns the per-job fields, so run calls on one instance must
     * not overlap.
     */
    public ExecuteWorkflowTask(
            HeartbeatSender heartbeatSender,
            GxServerClient gxClient,
            JobHandlerClient jobHandler,
            FileTransferPort fileTransfer,
            ServerCommandProvider commandProvider,
            UrlValidatorPort urlValidator,
            FileQueryPort fileQuery) {
        this.heartbeatSender = heartbeatSender;
        this.gxClient = gxClient;
        this.jobHandler = jobHandler;
        this.defaultFileTransfer = fileTransfer;
        this.commandProvider = commandProvider;
        this.urlValidator = urlValidator;
        this.fileQuery = fileQuery;
    }

    /**
     * Roots the retriever at the default Docker root path and the Gx input persistence root; it
     * supplies the usage report written to the job log. Protected so a subclass can supply a
     * different retriever.
     */
    protected ExecutionInformationContinuousRetriever createExecutionInformationContinuousRetriever() {
        return ExecutionInformationContinuousRetriever.newInstance(
                ExecutionInformationContinuousRetriever.getDefaultDockerRootPath(),
                gxClient.getPersistenceModelLocations().getFilePersistenceModelRootPathInput()
        );
    }

    /**
     * Runs in the same thread.
     *
     * @param jobResource
     * @param jobDefinitionWhereJobOutputsAreNotResolved
     * @throws JobNotFoundException
     */
    @Override
    public JobStatusReport run(JobResource jobResource, WorkflowExecutorJobDefinition jobDefinitionWhereJobOutputsAreNotResolved) throws JobNotFoundException {
        // Built from the unresolved definition and shared by job-output resolution and by
        // JobFileTransfer.
        JobOutputManager jobOutputManager = new JobOutputManager(jobResource, fileQuery, jobDefinitionWhereJobOutputsAreNotResolved);
        this.jobResource = jobResource;
        // These stay null until their phase completes; the catch blocks pass them on as they are,
        // and writeLogAndResultFile treats a null status as FAILED and null transfers as an empty
        // list.
        GxJobStatus lastStatusSeen = null;
        LocalExecutionPackage lep = null;
        ExecutionInformationContinuousRetriever informationRetriever = null;
        List<FileTransferDescription> transferred = null;

        // Created before the try block, so a failure here propagates as the system exception from
        // makeExecutionOutputDirectory, with no log upload.
        Path outputDirectory = createOutputDirectory();
        jobFileTransfer = new JobFileTransfer(defaultFileTransfer, jobOutputManager, outputDirectory);

        try {
            informationRetriever = createExecutionInformationContinuousRetriever();
            informationRetriever.start();

            JobLogWriter jobLogger = JobLogWriter.getInstance();
            jobLogger.reset();

            // The watcher is created right after the reset, on the same log path that is uploaded
            // at the end.
            this.jobLogFileWatcher = new FileWatcher(jobLogger.getLogPath());
            Optional<String> jobName = Optional.ofNullable(jobDefinitionWhereJobOutputsAreNotResolved.getJobName());
            // The output URL must be set before the write-access probe and before any failure
            // handler can upload the log. For example, job id 42 with name "scan" gives
            // destination + "scan-42/", and without a name gives destination + "42/".
            validateDestinationUrlAndSetOutputUrl(CloudDataPointerFactory.parse(jobDefinitionWhereJobOutputsAreNotResolved.getDestinationUrl()), jobResource, jobName);
            // References are resolved before heartbeats start or anything is downloaded, so a
            // missing referenced output fails the job early.
            WorkflowExecutorJobDefinition jobDefinition = replaceJobOutputReferences(jobDefinitionWhereJobOutputsAreNotResolved, jobOutputManager);

            jobLogger.log("Job " + jobResource.getJobId() + " started");

            InstanceInformationPort instanceInfo = InstanceInformationAdapter.getInstance();
            jobLogger.log("Instance " + instanceInfo.getDescription());

            jobLogger.log("Preparing workflow");

            // start sending heartbeat during download phase also
            heartbeatSender.start(createJobStatusReport(JobUpdateType.RUNNING, "Downloading"), null);

            // Probes the destination with an empty upload before any time is spent on downloads.
            checkOutputWriteAccess();

            // The package is downloaded once and used for both the server command and the workflow
            // description; the description lets extractUrlsFromParameters classify parameter
            // values.
            File installableCPW = commandProvider.downloadCPW(jobDefinition);
            ServerCommandReference serverCommandReference = commandProvider.makeServerCommandForCPW(installableCPW);
            WorkflowDescription workflowDescription = commandProvider.loadDescriptionFromCPW(installableCPW);

            List<DataURL> urlParams = UrlParameterHelper.extractUrlsFromParameters(
                    jobDefinition.getParameters().orElse(Collections.emptyMap()), urlValidator, workflowDescription);

            // Only INPUT and IMPORT references are downloaded here; OUTPUT and EXPORT are handled
            // when the package is built and after the job ends.
            downloadDependencies(urlParams);

            jobLogger.log("Updating Gx references");
            // Heartbeats stop here and before waitWhileJobIsRunning, because updateGxReferences and
            // waitWhileJobIsRunning send their own reports through the job handler. Two senders
            // would interleave their reports.
            heartbeatSender.stop();
            updateGxReferences();

            // make and apply workflow job output path, start job
            heartbeatSender.start(createJobStatusReport(JobUpdateType.RUNNING, "Starting Gx job"), null);

            jobLogger.log("Starting Gx job");

            informationRetriever.start();

            // Building the package empties EXPORT folders and registers the output location with
            // Gx, so it must come before startJobExecution.
            lep = createLocalExecutionPackage(jobDefinition, serverCommandReference, urlParams, outputDirectory);

            // The returned status is the starting point that waitWhileJobIsRunning polls until it
            // is no longer RUNNING.
            lastStatusSeen = gxClient.startJobExecution(lep);

            // further updates from wait job changes
            heartbeatSender.stop();
            lastStatusSeen = waitWhileJobIsRunning(lastStatusSeen);

            // The upload report keeps the progress from the last poll.
            heartbeatSender.start(createJobStatusReport(JobUpdateType.RUNNING, "Uploading", lastStatusSeen.getProgress()), null);
            // Any final status other than COMPLETED is logged as failed, and the upload below
            // still runs.
            jobLogger.log((lastStatusSeen.getUpdateType() == JobUpdateType.COMPLETED) ? "Job completed" : "Job failed");
            jobLogger.log(informationRetriever.usageReport());
            jobLogger.log("Uploading result");
            // Results are uploaded even for a failed job, so partial output reaches the
            // destination; the returned transfers are listed in Result.json.
            transferred = writeMetadataAndUploadResultFiles(urlParams, lastStatusSeen, lep.getOutputDirectory(), jobName);
            writeLogAndResultFile(lastStatusSeen, lep, transferred, outputDirectory);
            // Reached only on the success path, after both uploads.
            return createFinalJobStatusReport(lastStatusSeen);
        } catch (IOExceptionUserMessage e) {
            // Converted to a user exception carrying a FAILED report with the last known progress
            // (0 if the job never started) and the Result.json URL, or no URL if the output URL
            // was never set.
            int progress = (lastStatusSeen == null) ? 0 : lastStatusSeen.getProgress();
            WorkflowTaskUserException userEx = new WorkflowTaskUserException(e.getMessage(), e);
            JobStatusReport statusReport = createJobStatusReport(JobUpdateType.FAILED, userEx.getMessage(), progress, getResultOutputUrl(this.outputUrl));
            userEx.setStatusReport(statusReport);
            reportFinalOutputToJobLog(userEx.getMessage(), "Job stopped", informationRetriever);
            writeLogAndResultFileIgnoreExceptions(lastStatusSeen, lep, transferred, outputDirectory);
            throw userEx;
        } catch (JobNotFoundException e) {
            // Treated as a cancellation; the log is finalized and uploaded, and the original
            // exception is rethrown unchanged.
            reportFinalOutputToJobLog("", "Job cancelled", informationRetriever);
            writeLogAndResultFileIgnoreExceptions(lastStatusSeen, lep, transferred, outputDirectory);
            throw e;
        } catch (WorkflowTaskUserException e) {
            // User exceptions from helpers, such as missing job outputs or an unparsable job URL,
            // arrive here.
            reportFinalOutputToJobLog("Internal error " + e.getMessage(), "Job stopped", informationRetriever);

            // if error is thrown here, statusReport should be non-null
            if (e.getStatusReport() == null) {
                // Helpers such as replaceJobOutputReferences throw without a report, so a FAILED
                // report is built the same way as for IOExceptionUserMessage.
                int progress = (lastStatusSeen == null) ? 0 : lastStatusSeen.getProgress();
                JobStatusReport statusReport = createJobStatusReport(JobUpdateType.FAILED, e.getMessage(), progress, getResultOutputUrl(this.outputUrl));
                e.setStatusReport(statusReport);
            }
            writeLogAndResultFileIgnoreExceptions(lastStatusSeen, lep, transferred, outputDirectory);
            throw e;
        } catch (WorkflowTaskSystemException e) {
            reportFinalOutputToJobLog("Internal error " + e.getMessage(), "Job stopped", informationRetriever);
            writeLogAndResultFileIgnoreExceptions(lastStatusSeen, lep, transferred, outputDirectory);
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped as a system exception, with the original kept as its
            // cause.
            reportFinalOutputToJobLog("Internal error " + e.getMessage(), "Job stopped", informationRetriever);
            writeLogAndResultFileIgnoreExceptions(lastStatusSeen, lep, transferred, outputDirectory);
            throw new WorkflowTaskSystemException("Error while executing workflow task", e);
        } finally {
            // Runs on every exit path, including rethrows, but only when the retriever was
            // created.
            if (informationRetriever != null) {
                informationRetriever.stop();
            }
        }
    }

    /**
     * The new folder sits under the Gx output root and is named by the current time in
     * milliseconds, e.g. <outputRoot>/<millis>; the export root is only logged here.
     */
    private Path createOutputDirectory() {
        GxPersistenceModelLocations persistenceModelLocations = gxClient.getPersistenceModelLocations();
        Path persistenceModelRootOutput = persistenceModelLocations.getFilePersistenceModelRootPathOutput();
        Path persistenceModelRootExport = persistenceModelLocations.getFilePersistenceModelRootPathExport();

        LOGGER.info("Output root: " + persistenceModelRootOutput);
        LOGGER.info("Export root: " + persistenceModelRootExport);

        return makeExecutionOutputDirectory(persistenceModelRootOutput);
    }

    /**
     * Replaces job output references with their corresponding values.
     *
     * @param jobDefinition
     * @param jobOutputManager
     * @return
     */
    private WorkflowExecutorJobDefinition replaceJobOutputReferences(WorkflowExecutorJobDefinition jobDefinition, JobOutputManager jobOutputManager) throws IOExceptionUserMessage {
        // Replace job output references with their values.
        Map<String, List<String>> parameterNameToValues = replaceJobOutputReferences(jobDefinition.getParameters(), jobOutputManager);

        // Create an updated job definition the new values.
        return new WorkflowExecutorJobDefinition(
                jobDefinition.getWorkflowUrl(),
                parameterNameToValues,
                jobDefinition.getDestinationUrl(),
                jobDefinition.getDeleteFolders(),
                jobDefinition.getJobName());
    }

    /**
     * Replaces job output references with their actual values.
     *
     * @param parameters
     * @param jobOutputManager
     * @return A map of parameter name -> parameter values.
     * @throws IOExceptionUserMessage
     */
    private Map<String, List<String>> replaceJobOutputReferences(Optional<Map<String, List<String>>> parameters, JobOutputManager jobOutputManager) throws IOExceptionUserMessage {
        // Absent parameters yield null, which is passed as is into the rebuilt job definition.
        if (!parameters.isPresent())
            return null;

        // Names are kept; only the value lists can change.
        Map<String, List<String>> parameterNameToValues = new HashMap<>(parameters.get().size());
        Map<String, ReplaceJobOutputReferencesResult> parameterToReplacedJobOutputReferencesResult = new HashMap<>();

        for (Map.Entry<String, List<String>> parameterNameAndValues : parameters.get().entrySet()) {
            // Check each parameter of this job.

            String parameterName = parameterNameAndValues.getKey();
            List<String> parameterValues = parameterNameAndValues.getValue();

            // Empty lists are copied without any lookup and never count as references.
            if (!parameterValues.isEmpty()) {
                ReplaceJobOutputReferencesResult replaceJobOutputReferencesResult = replaceJobOutputReferences(jobOutputManager, parameterName, parameterValues);

                // replace values even if invalid references found
                parameterNameToValues.put(parameterName, replaceJobOutputReferencesResult.getUpdatedValues());
                if (replaceJobOutputReferencesResult.hasJobOutputReferences()) {
                    parameterToReplacedJobOutputReferencesResult.put(parameterName, replaceJobOutputReferencesResult);
                }
            } else {
                // just copy the empty value list
                parameterNameToValues.put(parameterName, parameterValues);
            }
        }

        // jobOutputManager decides whether missing outputs are fatal. If they are, the errors of
        // every referencing parameter are joined with newlines into one user exception; for
        // example, two parameters each pointing at an empty folder give a two-line message.
        if (!parameterToReplacedJobOutputReferencesResult.isEmpty() &&
                jobOutputManager.failOnMissingInput(parameterToReplacedJobOutputReferencesResult)) {
            List<String> missingJobOutputErrors = new ArrayList<>();
            for (ReplaceJobOutputReferencesResult replaceJobOutputReferencesResult : parameterToReplacedJobOutputReferencesResult.values()) {
                missingJobOutputErrors.addAll(replaceJobOutputReferencesResult.getMissingJobOutputErrors());
            }
            throw new WorkflowTaskUserException(String.join("\n", missingJobOutputErrors));
        }

        return parameterNameToValues;
    }

    /**
     * Replaces the parameterValues with job output references if any with the actual values.
     *
     * @param jobOutputManager
     * @param parameterName
     * @param parameterValues
     * @return
     * @throws IOExceptionUserMessage
     */
    private ReplaceJobOutputReferencesResult replaceJobOutputReferences(JobOutputManager jobOutputManager, String parameterName, List<String> parameterValues) throws IOExceptionUserMessage {
        List<String> updatedValues = new ArrayList<>(parameterValues.size());
        boolean hasJobOutputReferences = false;
        List<String> missingJobOutputErrors = new ArrayList<>();
        for (String parameterValue : parameterValues) {
            // The prefix match is exact and case-sensitive; any other value passes through
            // unchanged.
            if (parameterValue.startsWith("job://")) {
                hasJobOutputReferences = true;
                // Get S3 URLs for files from the folder of another job.

                URI jobUri = createJobUri(parameterName, parameterValue);
                // The URI host is taken as the other job's id and the path, with its leading
                // slash, as the folder.
                String batchJobId = jobUri.getHost();
                String outputFolder = jobUri.getPath();
                List<CloudDataPointer> outputsFromOtherJob = jobOutputManager.findJobOutputs(batchJobId, outputFolder);

                // Report an error if no outputs exist.
                if (outputsFromOtherJob.isEmpty()) {
                    // The count in this message is always zero, because this branch runs only for
                    // an empty result.
                    missingJobOutputErrors.add("Error, parameter " + parameterName + " refers to job " + batchJobId + " output folder " + outputFolder + " but " + outputsFromOtherJob.size() + " files were found.");
                }
                for (CloudDataPointer s3URI : outputsFromOtherJob) {
                    updatedValues.add(s3URI.toString());
                }
            } else {
                updatedValues.add(parameterValue);
            }
        }

        return new ReplaceJobOutputReferencesResult(updatedValues, hasJobOutputReferences, missingJobOutputErrors);
    }

    /**
     * A syntax error becomes a user exception naming the parameter and the raw value.
     */
    private static URI createJobUri(String parameterName, String jobUrl) {
        URI jobUri;
        try {
            jobUri = new URI(jobUrl);
        } catch (URISyntaxException e) {
            throw new WorkflowTaskUserException("Could not parse job url for parameter " + parameterName + ": " + jobUrl, e);
        }
        return jobUri;
    }

    /**
     * Called only from run's catch blocks. It swallows its own errors so that the exception run
     * rethrows is the one the caller sees. An empty string skips that line; a cancellation, for
     * example, passes an empty error message.
     */
    private void reportFinalOutputToJobLog(String errorMessage, String finalMessage, ExecutionInformationContinuousRetriever informationRetriever) {
        try {
            JobLogWriter jobLogger = JobLogWriter.getInstance();
            if (informationRetriever != null) {
                jobLogger.log(informationRetriever.usageReport());
            }
            if (!errorMessage.isEmpty()) {
                jobLogger.log(errorMessage);
            }
            if (!finalMessage.isEmpty()) {
                jobLogger.log(finalMessage);
            }
        } catch (Exception e) {
            LOGGER.error("Failed updating job log on error!", e);
        }
    }

    /**
     * Used on failure paths so that an upload error is logged instead of replacing the exception
     * run is about to throw.
     */
    private void writeLogAndResultFileIgnoreExceptions(GxJobStatus lastStatusSeen, LocalExecutionPackage lep, List<FileTransferDescription> transferred, Path outputDirectory) {
        try {
            writeLogAndResultFile(lastStatusSeen, lep, transferred, outputDirectory);
        } catch (Exception e) {
            LOGGER.warn("Unable to upload result.json and job log file.", e);
        }
    }

    private void writeLogAndResultFile(GxJobStatus lastStatusSeen, LocalExecutionPackage lep, List<FileTransferDescription> txResult, Path outputDirectoryToUse) throws IOException {
        // Workflow result. In case of IOException or transferred is still NULL, upload anyway.
        if (outputUrl == null || !jobLogFileWatcher.isModified()) {
            LOGGER.warn("Unable to upload result.json to S3, because destination URL is unknown.");
            return;
        }

        // Prefers the package's output directory and falls back to the one run created, so
        // Result.json can be written even if the package was never built.
        Path outputDirectory = findLocalOutputDirectory(lep, outputDirectoryToUse);

        JobLogWriter jobLogger = JobLogWriter.getInstance();
        FileTransferDescription jobLogTransfer = new FileTransferDescription(jobLogger.getLogPath().toString(), getJobLogOutputUrl(outputUrl));

        // if failed during download phase, the status will be null --> treat as failed
        JobUpdateType finalStatus = (lastStatusSeen == null) ? JobUpdateType.FAILED : lastStatusSeen.getUpdateType();
        List<FileTransferDescription> resultFiles = (txResult == null) ? Collections.emptyList() : txResult;
        // Result.json is written locally first and then uploaded together with the log in a single
        // uploadFiles call with no listener.
        Path file = writeResultToFile(finalStatus, resultFiles, outputDirectory);
        FileTransferDescription resultFileTransfer = FileTransferHelper.generateTransferDescriptionsForOutput(outputUrl, file, outputDirectory);

        LOGGER.info("Uploading job result summary and log.");
        jobFileTransfer.uploadFiles(Arrays.asList(jobLogTransfer, resultFileTransfer), null);

    }

    /**
     * The fallback matters when the job failed before createLocalExecutionPackage returned,
     * leaving lep null.
     */
    private Path findLocalOutputDirectory(LocalExecutionPackage lep, Path outputDirectory) throws IOException {
        Path localDirectory;
        if (lep != null && lep.getOutputDirectory() != null) {
            localDirectory = lep.getOutputDirectory();
        } else {
            localDirectory = outputDirectory;
        }
        return localDirectory;
    }

    /**
     * Polls Gx once per heartbeat interval, sending a report for each RUNNING status before
     * sleeping. The loop ends at the first status that is not RUNNING, which is returned without
     * being reported here. It works on a copy, so the caller's status object is not changed. An
     * interrupt during sleep propagates as InterruptedException.
     */
    private GxJobStatus waitWhileJobIsRunning(GxJobStatus lastStatusSeen) throws JobNotFoundException, CommunicationException, InterruptedException, JobNotFoundExceptionGx {
        GxJobStatus currentJobStatus = lastStatusSeen.getCopy();

        while (JobUpdateType.RUNNING.equals(currentJobStatus.getUpdateType())) {
            JobStatusReport report = createJobStatusReport(currentJobStatus);
            jobHandler.sendJobStatusReport(report);
            Thread.sleep(WorkflowExecutorGx.HEARTBEAT_INTERVAL.toMillis());
            currentJobStatus = gxClient.getJobReport(currentJobStatus.getGxJobId());
        }
        return currentJobStatus;
    }

    /**
     * Runs the reference update on a background thread while the calling thread resends the latest
     * progress report every heartbeat interval; once the update finishes, its final report is sent
     * once more.
     */
    private void updateGxReferences() throws Exception {
        // Keep sending the latest progress report while references are updated in the background
        AtomicReference<JobStatusReport> lastReport = new AtomicReference<>(createJobStatusReport(JobUpdateType.RUNNING, "Updating Gx references"));
        Future<JobStatusReport> jobStatusReportFuture = getJobStatusReportFuture(lastReport);

        // If the update is already done at the first check, only the completion report is sent.
        while (!jobStatusReportFuture.isDone()) {
            jobHandler.sendJobStatusReport(lastReport.get());
            Thread.sleep(WorkflowExecutorGx.HEARTBEAT_INTERVAL.toMillis());
        }

        try {
            JobStatusReport statusReport = jobStatusReportFuture.get();
            jobHandler.sendJobStatusReport(statusReport);
        } catch (ExecutionException e) {
            // Gx reference failures become system exceptions; any other Exception is rethrown as
            // its own type; a cause that is not an Exception leaves the ExecutionException itself
            // to be thrown.
            Throwable cause = e.getCause();
            if (cause instanceof GxWorkflowReferenceException) {
                // Wrap Gx exception to system error to be sure it is recognized as system issue.
                throw new WorkflowTaskSystemException(cause.getMessage(), e);
            } else if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw e;
            }
        }
    }

    /**
     * Each progress report replaces the one the polling loop sends next, and its message is
     * logged.
     */
    private Future<JobStatusReport> getJobStatusReportFuture(AtomicReference<JobStatusReport> lastReport) throws GxWorkflowReferenceException {
        return updateWorkflowReferences(status -> {
            lastReport.set(status);
            LOGGER.info(status.getMessage());
        });
    }

    /**
     * Calls Gx API updateWorkflowReferenceData asynchronously and returns a future.
     */
    private Future<JobStatusReport> updateWorkflowReferences(Consumer<JobStatusReport> progressReportConsumer) throws GxWorkflowReferenceException {
        // Starts a new plain thread on every call. The future completes normally with a RUNNING
        // success report, or exceptionally with whatever the update threw; the uncaught-exception
        // handler also covers Errors, which the catch of Exception does not.
        CompletableFuture<JobStatusReport> updateFuture = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                gxClient.updateWorkflowReferenceData(new DirectControllable() {
                    // These keep the latest value from each callback, so every report combines
                    // both; for example, progress 40 with status "Indexing" gives "40% Indexing".
                    private Integer progress = 0;
                    private String status = "Updating Gx references";

                    public void onStatusDescription(String status) {
                        this.status = status;
                        sendProgressStatus();
                    }

                    public void onProgress(Integer progress) {
                        this.progress = progress;
                        sendProgressStatus();
                    }

                    // A failure to build or pass on a report is logged and dropped so that it
                    // cannot abort the Gx update.
                    private void sendProgressStatus() {
                        try {
                            String description = this.progress + "% " + this.status;
                            LOGGER.info("Status: " + description);
                            JobStatusReport statusReport = createJobStatusReport(JobUpdateType.RUNNING, description);
                            progressReportConsumer.accept(statusReport);
                        } catch (Exception e) {
                            // Log the warning including the stack trace.
                            LOGGER.warn("Unable to report status: " + this.status + " due to " + e.getMessage(), e);
                        }
                    }
                });

                updateFuture.complete(createJobStatusReport(JobUpdateType.RUNNING, "Succesfully updated Gx references"));
            } catch (Exception e) {
                updateFuture.completeExceptionally(e);
            }
        });
        t.setUncaughtExceptionHandler((ct, e) -> updateFuture.completeExceptionally(e));
        t.start();
        return updateFuture;
    }

    /**
     * The metadata XML is written first so the directory walk picks it up, and export uploads join
     * the same batch. The list the upload returns is what later goes into Result.json.
     */
    private List<FileTransferDescription> writeMetadataAndUploadResultFiles(List<DataURL> listOfReferences, GxJobStatus lastStatusSeen, Path outputDirectory, Optional<String> jobName) throws IOException, InitializationException {
        writeExecutionMetadataToDestination(lastStatusSeen, outputDirectory);

        List<Path> resultFiles = getResultFiles(outputDirectory);
        List<FileTransferDescription> txDescs = createResultFileTransferDescriptions(resultFiles, outputDirectory, outputUrl);
        List<FileTransferDescription> exportFileTransferDescriptions = createExportFileTransferDescriptions(listOfReferences, jobName);
        txDescs.addAll(exportFileTransferDescriptions);

        LOGGER.info("Upload workflow result files");
        logUploadTransfers(txDescs);
        // Copied into an ArrayList so the caller gets its own modifiable list.
        List<FileTransferDescription> txResult = new ArrayList<>(
                jobFileTransfer.uploadFiles(txDescs, uploadListener));
        LOGGER.info("Upload workflow result files done");

        return txResult;
    }

    private List<FileTransferDescription> createResultFileTransferDescriptions(List<Path> resultFiles, Path outputDirectory, CloudDataPointer outputUrl) throws IOException {
        return FileTransferHelper.generateTransferDescriptionsForOutput(outputUrl, resultFiles, outputDirectory);
    }

    /**
     * Each distinct export sub-path is uploaded once, even when several parameters name it. Files
     * go under the export's own URL plus the same "<jobName>-<jobId>/" folder used for the main
     * output; for example, export URL ".../exp/" for job 42 with no name gives ".../exp/42/".
     */
    private List<FileTransferDescription> createExportFileTransferDescriptions(List<DataURL> dataURLs, Optional<String> jobName) throws IOException, InitializationException {
        List<FileTransferDescription> fileTransferDescriptions = new ArrayList<>();
        Path rootPathExport = gxClient.getPersistenceModelLocations().getFilePersistenceModelRootPathExport();
        Set<String> handledPaths = new HashSet<>();
        for (DataURL dataURL : dataURLs) {
            if (dataURL.getKind() == DataURL.Kind.EXPORT) {
                String subPath = dataURL.getLocalFolderSubPath();
                if (!handledPaths.contains(subPath)) {
                    handledPaths.add(subPath);
                    List<Path> resultFiles = getResultFiles(rootPathExport.resolve(subPath));
                    Path exportPath = rootPathExport.resolve(dataURL.getLocalFolderSubPath());
                    String outputFolderPrefix = jobName.isPresent() ? jobName.get() + "-" : "";
                    CloudDataPointer baseUri = dataURL.getS3URL().append(outputFolderPrefix + jobResource.getJobId() + "/");
                    fileTransferDescriptions.addAll(FileTransferHelper.generateTransferDescriptionsForOutput(baseUri, resultFiles, exportPath));
                }
            }
        }
        return fileTransferDescriptions;
    }

    /**
     * Only IllegalArgumentException from append is turned into a user error naming the destination
     * and job id.
     */
    private void validateDestinationUrlAndSetOutputUrl(CloudDataPointer destinationUrl, JobResource jobResource, Optional<String> jobName) {
        try {
            String outputFolderPrefix = jobName.isPresent() ? jobName.get() + "-" : "";
            outputUrl = destinationUrl.append(outputFolderPrefix + jobResource.getJobId() + "/");
        } catch (IllegalArgumentException e) {
            throw new WorkflowTaskUserException("Unable to resolve URL based on combining destination (" + destinationUrl + ") and job ID (" + jobResource.getJobId() + ").", e);
        }
    }

    /**
     * The job log always goes to "gce.log" under the output URL; a null base is treated as a
     * system error, unlike getResultOutputUrl.
     */
    private CloudDataPointer getJobLogOutputUrl(CloudDataPointer outputUrl) {
        if (outputUrl != null) {
            return outputUrl.append("gce.log");
        } else {
            throw new WorkflowTaskSystemException("Could not compose job log output URL, because base output URL was NULL.");
        }
    }

    /**
     * Returns null instead of throwing, so failure reports can be built before the output URL is
     * known.
     */
    private static CloudDataPointer getResultOutputUrl(CloudDataPointer outputUrl) {
        return outputUrl != null ? outputUrl.append("Result.json") : null;
    }

    // Fails fast if a dummy file cannot be written to the output location.
    private void checkOutputWriteAccess() {
        try {
            // The empty temp file is uploaded to the Result.json URL itself, which the final
            // summary later overwrites. The temp file is deleted whether or not the upload
            // succeeds. Errors that carry a user message become user exceptions, and other I/O
            // errors become system exceptions.
            Path dummyFile = Files.createTempFile(null, null);
            Files.write(dummyFile, new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
            CloudDataPointer resultUrl = getResultOutputUrl(this.outputUrl);
            // toRealPath gives the transfer an absolute path with links resolved.
            FileTransferDescription txDesc = new FileTransferDescription(dummyFile.toRealPath().toString(), resultUrl);
            try {
                defaultFileTransfer.uploadFiles(Collections.singletonList(txDesc), null);
            } finally {
                Files.delete(dummyFile);
            }
            LOGGER.debug("Output write access checked succesfully, resultUrl: {}", resultUrl);
        } catch (IOExceptionUserMessage ex) {
            throw new WorkflowTaskUserException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new WorkflowTaskSystemException(ex);
        }
    }

    /**
     * The parent folder of every local target is created before the download starts. Only INPUT
     * and IMPORT kinds pass the filter.
     */
    private List<FileTransferDescription> downloadDependencies(List<DataURL> urlParams) throws InitializationException, IOException, MalformedParametersException {
        JobLogWriter jobLogger = JobLogWriter.getInstance();
        jobLogger.log("Downloading dependencies");

        GxPersistenceModelLocations persistenceModelLocations = gxClient.getPersistenceModelLocations();

        LOGGER.info("Input root: " + persistenceModelLocations.getFilePersistenceModelRootPathInput());
        LOGGER.info("Import root: " + persistenceModelLocations.getFilePersistenceModelRootPathImport());

        EnumSet<DataURL.Kind> kindFilter = EnumSet.of(DataURL.Kind.INPUT, DataURL.Kind.IMPORT);
        List<FileTransferDescription> downloadFileTransferDescriptions = FileTransferHelper.createTransferDescriptions(urlParams, kindFilter, persistenceModelLocations);
        createLocalDirs(downloadFileTransferDescriptions);
        logDownloadTransfers(downloadFileTransferDescriptions);
        defaultFileTransfer.downloadFiles(downloadFileTransferDescriptions, downloadListener);
        return downloadFileTransferDescriptions;
    }

    /**
     * Remote URLs are masked before logging; local paths are logged as they are.
     */
    private void logDownloadTransfers(List<FileTransferDescription> fileTransferDescriptions) {
        LOGGER.info("About to download #" + fileTransferDescriptions.size() + " files");
        for (FileTransferDescription downloadFileTransferDescription : fileTransferDescriptions) {
            String remotePath = DataURL.getMaskedS3UrlForLogging(downloadFileTransferDescription.remotePath);
            LOGGER.info(MessageFormat.format("Download: {0} --> {1}", remotePath, downloadFileTransferDescription.localPath));
        }
    }

    /**
     * Same masking as for downloads, with the arrow pointing from the local to the remote path.
     */
    private void logUploadTransfers(List<FileTransferDescription> fileTransferDescriptions) {
        for (FileTransferDescription downloadFileTransferDescription : fileTransferDescriptions) {
            String remotePath = DataURL.getMaskedS3UrlForLogging(downloadFileTransferDescription.remotePath);
            LOGGER.info(MessageFormat.format("Upload: {0} --> {1}", downloadFileTransferDescription.localPath, remotePath));
        }
    }

    /**
     * The local folder of every EXPORT reference is emptied, keeping the folder itself, so that
     * after the run it holds only new files. The run's output directory is registered with Gx as
     * the single OUTPUT location. Without parameters, no transfer descriptions are built, but the
     * output path is still applied.
     */
    private LocalExecutionPackage createLocalExecutionPackage(WorkflowExecutorJobDefinition jobDefinition, ServerCommandReference commandReference, List<DataURL> dataURLs, Path outputDirectory) throws InitializationException, IOException, MalformedParametersException {

        GxPersistenceModelLocations persistenceModelLocations = gxClient.getPersistenceModelLocations();
        Path persistenceModelRootOutput = persistenceModelLocations.getFilePersistenceModelRootPathOutput();
        Path persistenceModelRootExport = persistenceModelLocations.getFilePersistenceModelRootPathExport();

        LOGGER.info("Output root: " + persistenceModelRootOutput);
        LOGGER.info("Export root: " + persistenceModelRootExport);

        List<FileTransferDescription> fileTransferDescriptions;

        Optional<Map<String, List<String>>> jobParameters = jobDefinition.getParameters();

        if (jobParameters.isPresent()) {
            logDataURLs(dataURLs);

            for (DataURL dataURL : dataURLs) {
                if (dataURL.getKind() == DataURL.Kind.EXPORT) {
                    // Prepare output directories for EXPORT references so that they contain only new data after running the workflow.
                    String exportSubPath = dataURL.getLocalFolderSubPath();
                    Path exportPath = persistenceModelRootExport.resolve(exportSubPath);
                    deleteRecursively(exportPath);
                    Files.createDirectories(exportPath);
                }
            }

            EnumSet<DataURL.Kind> kindFilter = EnumSet.of(DataURL.Kind.INPUT, DataURL.Kind.OUTPUT, DataURL.Kind.IMPORT, DataURL.Kind.EXPORT);
            fileTransferDescriptions = FileTransferHelper.createTransferDescriptions(dataURLs, kindFilter, persistenceModelLocations);
        } else {
            fileTransferDescriptions = Collections.emptyList();
        }

        // Depends on outputUrl having been set earlier in run; it is dereferenced here without a
        // check.
        S3ClcPersistenceReference outputReference = new S3ClcPersistenceReference(outputDirectory.toString(), "", outputUrl.toString());
        DataURL outputDataURL = DataURL.fromReference(outputReference, DataURL.Kind.OUTPUT);

        gxClient.applyWorkflowOutputPath(commandReference, Collections.singletonList(outputDataURL));

        return new LocalExecutionPackage(outputDirectory, jobDefinition, dataURLs, fileTransferDescriptions, commandReference, getUserCredentialsForJob(jobResource));
    }

    private Credentials getUserCredentialsForJob(JobResource job) {
        String userId = job.getUserId();
        // A null or empty user id, or exactly "root", gives no credentials.
        if (StringUtils.isNullOrEmpty(userId) || "root".equals(userId)) {
            // Jobs started by root run without (user/password) credentials.
            return null;
        } else {
            // The user is added to the Gx server with this password before the run, so each job
            // gets a fresh one.
            return new Credentials(userId, UUID.randomUUID().toString());
        }
    }

    /**
     * Removes all contents but keeps the root folder; a path that is missing or is not a directory
     * is skipped.
     */
    private void deleteRecursively(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            // May not exists. Skip.
            return;
        }
        // Files are deleted as they are visited, and folders in postVisitDirectory after their
        // contents are gone, because a folder must be empty before Files.delete can remove it.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Keep the root directory in place.
                if (!directory.equals(dir)) {
                    Files.delete(dir);
                }
                return FileVisitResult.CONTINUE;
            }

        });
    }

    private void logDataURLs(List<DataURL> dataURLs) {
        for (DataURL dataURL : dataURLs) {
            String s3URL = dataURL.getMaskedS3UrlForLogging();
            LOGGER.info(MessageFormat.format("Kind: \"{0}\" Local subpath:\"{1}\" Local filename:\"{2}\" S3 URL:\"{3}\"", dataURL.getKind(), dataURL.getLocalFolderSubPath(), dataURL.getLocalFileName(), s3URL));
        }
    }

    /**
     * The metadata is optional: when it is absent nothing is written, and a write failure is
     * logged, not thrown, so the uploads still go ahead.
     */
    private void writeExecutionMetadataToDestination(GxJobStatus lastStatusSeen, Path outputDirectory) {

        ServerCommandOutput executionMetadata = lastStatusSeen.getGxExecutionMetadata();
        if (executionMetadata != null) {
            Path metadataFile = outputDirectory.resolve(Paths.get(METADATA_FILENAME));
            try (XMLEncoder encoder = new XMLEncoder(Files.newOutputStream(metadataFile))) {
                encoder.writeObject(executionMetadata);
            } catch (IOException e) {
                LOGGER.error("Failed to write metadata to " + outputDirectory, e);
            }
        }
    }

    /**
     * A path with no parent, such as a bare file name, needs no folder and is skipped.
     */
    private void createLocalDirs(List<FileTransferDescription> files) throws IOException {
        for (FileTransferDescription ftd : files) {
            Path localFile = Paths.get(ftd.localPath);
            Path localFolder = localFile.getParent();
            if (localFolder != null) {
                Files.createDirectories(localFolder);
            }
        }
    }

    private Path makeExecutionOutputDirectory(Path persistenceModelRoot) {
        // The millisecond timestamp is the only naming input; createDirectories accepts a folder
        // that already exists.
        Path path = persistenceModelRoot.resolve(String.valueOf(System.currentTimeMillis()));
        try {
            Files.createDirectories(path);
            return path;
        } catch (IOException e) {
            throw new WorkflowTaskSystemException("Error, could not make execution output directory: " + path.toString(), e);
        }
    }

    /**
     * Files.walk does not follow links by default, and the filter keeps only visible regular
     * files, in walk order.
     */
    static List<Path> getResultFiles(Path outputDirectory) throws IOException {
        try (Stream<Path> paths = Files.walk(outputDirectory)) {
            return paths.filter(ExecuteWorkflowTask::isPresumedResultFile)
                    .collect(Collectors.toList());
        }
    }

    /**
     * A path is kept only if, read without following links, it is a regular file whose own name
     * does not start with "."; links and unreadable paths are dropped. The check looks only at the
     * last name element, so ".cache/a.txt" is still kept.
     */
    private static boolean isPresumedResultFile(Path p) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            Path fileName = p.getFileName();
            boolean isVisible = (fileName != null && !fileName.toString().startsWith("."));
            boolean isRegularFile = attrs.isRegularFile();
            boolean isNotDirectory = !attrs.isDirectory();
            return isRegularFile && isVisible && isNotDirectory;
        } catch (IOException e) {
            LOGGER.error("Unable to read attributes for path " + p, e);
            return false;
        }
    }

    /**
     * @param finalStatus the final job status, never null
     * @param files       the result files, may be null
     */
    private Path writeResultToFile(JobUpdateType finalStatus, List<FileTransferDescription> files, Path outputDirectory) throws IOException {
        // The file is always named Result.json, in the directory that writeLogAndResultFile chose.
        Path file = outputDirectory.resolve("Result.json");

        WorkflowExecutorResult result = WorkflowExecutorResultFactory.createWorkflowExecutorResult(jobResource, finalStatus, files, outputUrl);

        FileTransferHelper.writeToJsonFile(result, file);

        return file;
    }

    /**
     * Builds a result from this instance's state: each transfer becomes a FileReference of its
     * remote path and etag, and a null list gives an empty one. The log URL comes from
     * getJobLogOutputUrl, so this throws a system exception while outputUrl is null.
     */
    public WorkflowExecutorResult createWorkflowExecutorResult(JobUpdateType status, List<FileTransferDescription> files) {
        Assert.notNull(status, "Status not specified");

        List<FileReference> list = new ArrayList<>();
        if (files != null) {
            for (FileTransferDescription file : files) {
                list.add(new FileReference(file.remotePath, file.etag));
            }
        }

        // The result includes the job log URL.
        CloudDataPointer jobLogOutputUrl = getJobLogOutputUrl(outputUrl);

        return new WorkflowExecutorResult(jobResource.getJobId(), jobResource.getJobTag(), convertStatus(status), jobLogOutputUrl, list);
    }

    /**
     * Only COMPLETED and FAILED have result types; any other value maps to null.
     */
    private WorkflowExecutorResult.ResultType convertStatus(JobUpdateType type) {
        switch (type) {
            case COMPLETED:
                return WorkflowExecutorResult.ResultType.COMPLETED;
            case FAILED:
                return WorkflowExecutorResult.ResultType.FAILED;
            default:
                return null;
        }
    }

    /**
     * The final report always states 100 percent, whatever progress the status itself holds, and
     * carries the Result.json URL.
     */
    private JobStatusReport createFinalJobStatusReport(GxJobStatus status) {
        Assert.notNull(status, "Status not specified");
        return createJobStatusReport(status.getUpdateType(), status.getDescription(), 100, getResultOutputUrl(this.outputUrl));
    }

    /**
     * Mirrors the Gx status type, description and progress, with no result URL.
     */
    private JobStatusReport createJobStatusReport(GxJobStatus status) {
        Assert.notNull(status, "Status not specified");
        return createJobStatusReport(status.getUpdateType(), status.getDescription(), status.getProgress(), null);
    }

    /**
     * Defaults progress to 0 and the result URL to null.
     */
    private JobStatusReport createJobStatusReport(JobUpdateType status, String description) {
        return createJobStatusReport(status, description, 0, null);
    }

    private JobStatusReport createJobStatusReport(JobUpdateType status, String description, int progress) {
        return createJobStatusReport(status, description, progress, null);
    }

    private JobStatusReport createJobStatusReport(JobUpdateType status, String description, int progress, CloudDataPointer resultUrl) {
        // All overloads end here and read jobResource, so no report can be built before run
        // assigns it.
        return new JobStatusReport(this.jobResource.getJobId(), description, new JobMetrics(progress), status, (resultUrl != null) ? resultUrl.toString() : null);
    }
}
