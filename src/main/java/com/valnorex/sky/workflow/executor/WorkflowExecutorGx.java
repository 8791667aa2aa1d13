package com.valnorex.sky.workflow.executor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.gx.GxServerClient;
import com.valnorex.sky.workflow.executor.jobclient.CommunicationException;
import com.valnorex.sky.workflow.executor.jobclient.JobHandlerClient;
import com.valnorex.sky.workflow.executor.jobclient.JobMetrics;
import com.valnorex.sky.workflow.executor.jobclient.JobNotFoundException;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobStatusReport;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;
import com.valnorex.sky.workflow.executor.lifecycle.TerminationProtectionControlPort;
import com.valnorex.sky.workflow.executor.transfer.FileQueryPort;
import com.valnorex.sky.workflow.executor.transfer.FileTransferPort;
import com.valnorex.sky.workflow.executor.transfer.IOExceptionUserMessage;
import com.valnorex.sky.workflow.executor.transfer.UrlValidatorPort;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Runs one job per instance. It polls the job handler until a job is acquired, executes it, sends
 * a final status and then returns from run without polling again.
 */
@Component
@Primary
public class WorkflowExecutorGx implements WorkflowExecutor, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowExecutorGx.class);

    /**
     * The scheduler gets whole seconds, so a sub-second part of this interval would be dropped.
     */
    public static final Duration HEARTBEAT_INTERVAL = Duration.ofSeconds(5);

    public static final Duration GET_AVAILABLE_JOB_PAUSE_DURATION = Duration.ofSeconds(2);

    private final JobHandlerClient jobHandler;
    private final ApplicationMetricService metrics;
    private final TerminationProtectionControlPort lifecycleControl;
    private final FileQueryPort fileQuery;
    private final HeartbeatSenderImpl heartbeatSender;
    private final WorkflowTask task;
    /**
     * Written by the run thread and read by the heartbeat thread, which cancels it when the job
     * handler rejects a report.
     */
    private volatile Future<?> mainTask;

    @Autowired
    public WorkflowExecutorGx(JobHandlerClient jobHandler, GxServerClient gxClient, ApplicationMetricService metrics, FileTransferPort fileTransfer,
            FileQueryPort fileQuery, TerminationProtectionControlPort lifecycleControl, ServerCommandProvider serverCommandProvider, UrlValidatorPort urlValidator) {
        this.jobHandler = jobHandler;
        this.metrics = metrics;
        this.lifecycleControl = lifecycleControl;
        this.fileQuery = fileQuery;

        // One sender is shared with the task, so only one heartbeat can be active at a time.
        this.heartbeatSender = new HeartbeatSenderImpl();
        this.task = new ExecuteWorkflowTask(heartbeatSender, gxClient, jobHandler, fileTransfer, serverCommandProvider, urlValidator, fileQuery);
    }

    /**
     * Every failure, including an Error, is turned into a status report rather than escaping the
     * worker thread.
     */
    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    void execute(JobResource job) {

        LOGGER.info("Executing job: " + job.getJobId());
        WorkflowExecutorJobDefinition jobDefinition = null;

        try (ApplicationMetricService.TimerMeasurement timer = metrics.recordTime("workflow.execution")) {
            // Reports "Preparing" while the definition is downloaded and checked. There is no
            // listener for this phase.
            heartbeatSender.start(new JobStatusReport(job.getJobId(), "Preparing", new JobMetrics(0), JobUpdateType.RUNNING), null);

            // Only S3 pointers work here. Another pointer kind fails on the cast and ends as a
            // generic error with a correlation ID.
            jobDefinition = downloadJobDefinition(CloudDataPointerFactory.parse(job.getDefinitionLink()));
            LOGGER.debug("Using job definition: " + jobDefinition);
            validateJobDefinition(jobDefinition);

            // Stopped before the task runs, because the task holds the same sender and start
            // throws while a heartbeat is still scheduled.
            heartbeatSender.stop();

            JobStatusReport status = task.run(job, jobDefinition);

            // Stopped before the final report, so no heartbeat can send an older report after it.
            heartbeatSender.stop();
            jobHandler.sendJobStatusReport(status);
        } catch (Exception | Error e) {
            // Stopped before the failure report too, for the same reason.
            heartbeatSender.stop();
            handleExecutionException(job, jobDefinition, task, e);
        } finally {
            // Calling stop again is harmless, because it returns at once when nothing is
            // scheduled.
            heartbeatSender.stop();
        }
    }

    /**
     * Validates the Job Definition we downloaded from S3
     */
    private void validateJobDefinition(WorkflowExecutorJobDefinition jobDefinition) {
        // The job description we downloaded from S3 is null or empty, so we don't know
        // what workflow to run or where to save the results so get out of here
        if (jobDefinition == null) {
            // A null definition is not a user error. The user only sees "Error processing job"
            // with a correlation ID.
            throw new IllegalStateException("Unable to run without a job definition.");

        } else if ((jobDefinition.getWorkflowUrl() == null) || (jobDefinition.getWorkflowUrl().isEmpty())) {

            throw new WorkflowTaskUserException("Missing Workflow URL field in the job definition.");
        } else if ((jobDefinition.getDestinationUrl() == null) || (jobDefinition.getDestinationUrl().isEmpty())) {

            throw new WorkflowTaskUserException("To run a workflow it is necessary to define an output destination.");
        } else {
            // So far so good, but let's make sure that the output destination is valid
            try {
                // The parsed pointer is discarded; this only checks that the destination URL can
                // be parsed.
                CloudDataPointerFactory.parse(jobDefinition.getDestinationUrl());
            } catch (IllegalArgumentException e) {
                throw new WorkflowTaskUserException("Malformed workflow output URL: " + jobDefinition.getDestinationUrl(), e);
            }
        }
    }

    /**
     * Downloads the Job Definition out of the S3 bucket
     */
    private WorkflowExecutorJobDefinition downloadJobDefinition(CloudDataPointer definitionLink) throws IOException {

        // Download job definition JSON from S3
        String jobDefinitionJson = fileQuery.readTextFile((S3DataPointer) definitionLink);

        if ((jobDefinitionJson == null) || jobDefinitionJson.isEmpty()) {
            // A system exception, so the user sees only "Internal error" and a correlation ID, not
            // this text.
            throw new WorkflowTaskSystemException("Unable to read job definition at " + definitionLink + ". Found: " + jobDefinitionJson);
        }

        // Get a de-serializer so we can convert the JSON to an object
        ObjectMapper objectMapper = new ObjectMapper();

        WorkflowExecutorJobDefinition jobDefinition;
        try {
            jobDefinition = objectMapper.readValue(jobDefinitionJson, WorkflowExecutorJobDefinition.class);
        } catch (IOException e) {
            // The raw JSON goes into a message that reaches the user as the job status.
            throw new IOExceptionUserMessage(
                "Unable to parse the job definition. Check that json payload matches the API specification. Received JSON: " + jobDefinitionJson, e);
        }

        return jobDefinition;
    }

    /**
     * Handles exceptions raised while executing a job
     */
    private void handleExecutionException(JobResource job, WorkflowExecutorJobDefinition jobDefinition, WorkflowTask task, Throwable ex) {
        // A missing job means it was cancelled, so no failure report is sent.
        if (ex instanceof JobNotFoundException) {
            LOGGER.info("Job cancelled", ex);
        } else {

            // Unless thrown deliberately, exceptions are not meant for users and stack
            // traces or other implementation details must not be exposed. Generate a random
            // ID to "label" the exception and return that reference to the user: the real
            // exception will be logged on the server.

            JobStatusReport report = null;
            String statusMessage;

            if (ex instanceof IOExceptionUserMessage) {
                // The wrapper's message is what the user sees.
                WorkflowTaskUserException exWithCorrelationId = new WorkflowTaskUserException(ex.getMessage(), ex);
                LOGGER.error(exWithCorrelationId.getMessage(), exWithCorrelationId);
                statusMessage = exWithCorrelationId.getMessage();

            } else if (ex instanceof WorkflowTaskUserException) {
                LOGGER.error(ex.getMessage(), ex);
                statusMessage = ex.getMessage();
                // A user exception may carry its own report. That report replaces the default
                // FAILED one.
                report = ((WorkflowTaskUserException) ex).getStatusReport();

            } else if (ex instanceof WorkflowTaskSystemException) {
                LOGGER.error(ex.getMessage(), ex);
                statusMessage = "Internal error " + ((WorkflowTaskSystemException) ex).getCorrelationIdString();

            } else {
                LOGGER.error("Failed to process job", ex);

                // A fresh ID is made for each failure, and only the status message carries it.
                UUID correlationId = UUID.randomUUID();
                statusMessage = appendCorrelationIdToString("Error processing job", correlationId);
            }
            if (report == null) {
                // The result URL is empty when the definition was never downloaded.
                report = new JobStatusReport(job.getJobId(), statusMessage, null, JobUpdateType.FAILED, createResultUrl(job, jobDefinition));
            }
            sendJobStatusReportAndLogErrors(report);
        }

    }

    private String createResultUrl(JobResource job, WorkflowExecutorJobDefinition jobDefinition) {
        String resultUrl = "";

        if (job != null && jobDefinition != null) {
            String destUrl = jobDefinition.getDestinationUrl();
            if (destUrl != null && !destUrl.isEmpty()) {
                try {
                    // Built as ExecuteWorkflowTask builds the output folder, so a job name may hold
                    // any character that an S3 key may.
                    resultUrl =
                            CloudDataPointerFactory.parse(destUrl)
                                    .append((jobDefinition.getJobName() != null ? jobDefinition.getJobName() + "-" : "") + Objects.toString(job.getJobId(), "") + "/")
                                    .append("Result.json")
                                    .toString();
                } catch (IllegalArgumentException e) {
                    // On a bad destination URL the report still goes out, with an empty result
                    // URL.
                    LOGGER.info("Unable to create a result.json URL with the following destination URL: " + destUrl);
                }
            }
        }
        return resultUrl;
    }

    private String appendCorrelationIdToString(String string, UUID uuid) {
        StringBuilder builder = new StringBuilder();
        builder.append(string).append(" (correlationID: ").append(uuid.toString()).append(")");
        return builder.toString();
    }

    @Override
    public void run() {
        // Termination protection stays off while no job is running.
        lifecycleControl.setTerminationProtection(false);
        // The loop repeats only while no job has been acquired.
        while (true) {
            JobResource job;
            try {
                job = jobHandler.getAvailableJob();
            } catch (CommunicationException e) {
                LOGGER.info("Unable to communicate with JobHandler while trying to acquire job. Retrying.", e);
                // A communication failure counts as "no job" and is retried after the pause.
                job = null;
            }
            if (job == null) {
                // No job acquired: pause before asking the job handler again.
                try {
                    Thread.sleep(GET_AVAILABLE_JOB_PAUSE_DURATION.toMillis());
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the executor without taking a job.
                    return;
                }
                continue;
            }

            LOGGER.info("Job acquired: {}", job);

            JobResource acquiredJob = job;
            ExecutorService jobExecutor = Executors.newSingleThreadExecutor();
            try {
                LOGGER.info("Job executing");
                // Enable termination protection while the job is running.
                lifecycleControl.setTerminationProtection(true);
                // The job runs in a single thread executor; we await the result at this point
                // so exceptions propagate.
                mainTask = jobExecutor.submit(() -> execute(acquiredJob));
                // Blocks until the job ends. A cancel from the heartbeat thread surfaces here as a
                // CancellationException.
                mainTask.get();
                LOGGER.info("Job completed");
            } catch (CancellationException | ExecutionException e) {
                LOGGER.info("Job did not complete", e);
            } catch (InterruptedException e) {
                LOGGER.info("Job did not complete", e);
                // The job is interrupted below, and the flag is kept for the caller.
                Thread.currentThread().interrupt();
            } finally {
                // Ends the job's thread, interrupting the job if it still runs.
                jobExecutor.shutdownNow();
                // We done. Remove termination protection to recycle the instance in autoscaling
                // group if possible.
                lifecycleControl.setTerminationProtection(false);
                mainTask = null;
            }
            LOGGER.info("### Workflow executor exiting ###");
            // Exits after exactly one job, whether it succeeded or not.
            return;
        }
    }

    /**
     * Ends the heartbeat thread; the container calls it when it closes.
     */
    @Override
    public void close() {
        heartbeatSender.executor.shutdownNow();
    }

    private void sendJobStatusReportAndLogErrors(JobStatusReport report) {
        try {
            // The final report is attempted once; a failure is only logged.
            jobHandler.sendJobStatusReport(report);
        } catch (JobNotFoundException e) {
            // At this point, job has been cancelled by user,
            // so the error is only logged.
            LOGGER.info("The job has been cancelled", e);
        } catch (Exception e) {
            LOGGER.error("Failed to send JobStatusReport", e);
        }
    }

    /**
     * Class for sending heartbeats with {@link JobStatusReport} instances to JobHandler at an interval of {@link #HEARTBEAT_INTERVAL}.
     *
     * The heartbeat sender {@link #start(JobStatusReport, OnReportSentListener) starts} with a status report and sends the same status report out with the given
     * interval until it is {@link #stop() stopped}.
     */
    private class HeartbeatSenderImpl implements HeartbeatSender {

        private final Logger logger = LoggerFactory.getLogger(HeartbeatSenderImpl.class);

        private final ScheduledExecutorService executor;

        private ScheduledFuture<?> task;
        private JobStatusReport report;
        private OnReportSentListener listener;

        public HeartbeatSenderImpl() {
            // A single thread, so heartbeats never overlap each other.
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        // start, stop and sendSingleHeartbeat are synchronized, so stop waits for a heartbeat that
        // is being sent and none is sent after stop.
        @Override
        public synchronized void start(JobStatusReport report, OnReportSentListener listener) {
            if (task != null) {
                throw new IllegalStateException("Already started");
            }
            logger.debug("Starting heartbeat with report {}", report);
            this.report = report;
            this.listener = listener;
            // The first heartbeat goes out at once. Later ones start 5 seconds after the previous
            // one finished.
            task = executor.scheduleWithFixedDelay(this::sendSingleHeartbeat, 0, HEARTBEAT_INTERVAL.getSeconds(), TimeUnit.SECONDS);
        }

        @Override
        public synchronized void stop() {
            if (task == null) {
                return;
            }
            try {
                task.cancel(true);
            } catch (Exception ex) {
                LOGGER.warn("Heartbeat cancel failed", ex);
            } finally {
                // Clearing the task allows start to be called again.
                report = null;
                task = null;
                listener = null;
            }
        }

        private synchronized void sendSingleHeartbeat() {
            if (report == null) {
                // Stopped while this heartbeat waited for stop to finish.
                return;
            }
            try {
                jobHandler.sendJobStatusReport(report);
                logger.debug("Heartbeat sent for report " + report);
                if (listener != null) {
                    listener.onSent(report);
                }
            } catch (JobNotFoundException e) {
                LOGGER.warn("Job handler did not accept status report", e);
                // Only a running job is cancelled. This interrupts execute, and run then logs the
                // job as not completed.
                if (mainTask != null && !mainTask.isCancelled() && !mainTask.isDone()) {
                    // Job most definitely will have been cancelled: job handler
                    // rejecting status reports is only dues to the jobs being
                    // cancelled. We cancel the main task so the executor stops
                    // working on a lost cause.
                    mainTask.cancel(true);
                }
                // Stop heartbeat sender and rethrow
                throw new RuntimeException(e);
            } catch (CommunicationException e) {
                // Retry on the next heartbeat
                LOGGER.warn("Unable to send status report", e);
            }
        }
    }
}
