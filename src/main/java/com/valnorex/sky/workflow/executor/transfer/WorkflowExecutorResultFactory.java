package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.workflow.api.FileReference;
import com.valnorex.sky.workflow.api.WorkflowExecutorResult;
import com.valnorex.sky.workflow.executor.WorkflowTaskSystemException;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Assists with creating WorkflowExecutorResult objects.
 */
public final class WorkflowExecutorResultFactory {

    private WorkflowExecutorResultFactory() {

    }

    /**
     * Forms a WorkflowExecutorResult object from a given job, status and set of uploaded result files, composing the
     * job log URL based on outputRootUrl as the base URL.
     *
     * @param job            The job. Required.
     * @param status         The status as "completed" or "failed". Required.
     * @param files          The files to be reported. Optional.
     * @param outputRootUrl  The root URL. Used to compose the job log URL. Required.
     * @return A new WorkflowExecutorResult object from the given data
     */
    public static WorkflowExecutorResult createWorkflowExecutorResult(
            JobResource job, JobUpdateType status, List<FileTransferDescription> files, CloudDataPointer outputRootUrl) {

        // Only the status is checked up front. A null job fails later at job.getJobId().
        Objects.requireNonNull(status, "Status not specified");

        List<FileReference> list = new ArrayList<>();
        // A null file list is reported as an empty list, not as null.
        if (files != null) {
            for (FileTransferDescription file : files) {
                list.add(new FileReference(file.remotePath, file.etag));
            }
        }

        // A null output root fails here with a system exception before any result is built.
        CloudDataPointer jobLogOutputUrl = getJobLogOutputUrl(outputRootUrl);
        return new WorkflowExecutorResult(job.getJobId(), job.getJobTag(), convertStatus(status), jobLogOutputUrl, list);
    }

    private static CloudDataPointer getJobLogOutputUrl(CloudDataPointer outputUrl) {
        // The job log is placed directly under the base output URL
        if (outputUrl != null) {
            // The log file name "gce.log" is appended directly to the root, so the log URL is the
            // root followed by gce.log.
            return outputUrl.append("gce.log");
        } else {
            throw new WorkflowTaskSystemException("Could not compose job log output URL, because base output URL was NULL.");
        }
    }

    private static WorkflowExecutorResult.ResultType convertStatus(JobUpdateType type) {
        // Only COMPLETED and FAILED map to a result type. Every other update type yields null.
        switch (type) {
        case COMPLETED:
            return WorkflowExecutorResult.ResultType.COMPLETED;
        case FAILED:
            return WorkflowExecutorResult.ResultType.FAILED;
        default:
            return null;
        }
    }
}
