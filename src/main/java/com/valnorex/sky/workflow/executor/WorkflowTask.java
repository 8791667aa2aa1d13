package com.valnorex.sky.workflow.executor;

import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.jobclient.JobNotFoundException;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobStatusReport;

/**
 * Runs one job whose definition has already been validated. The returned report is sent as the
 * job's final status.
 */
public interface WorkflowTask {

    /**
     * Execute the given job.
     *
     * @param job the Job to execute. Must not be {@code null}.
     * @param jobDefinition the {@link WorkflowExecutorJobDefinition} instance for the job. Used as a source of information related to the job execution. Must not be
     *            {@code null}.
     * 
     * @return job status report by worker
     */
    JobStatusReport run(JobResource job, WorkflowExecutorJobDefinition jobDefinition) throws JobNotFoundException;

}
