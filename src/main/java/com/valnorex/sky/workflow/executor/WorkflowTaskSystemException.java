/*
 * Marks a job failure whose message stays in the server log: the executor's failure handler shows
 * the user only "Internal error" with the correlation ID, as when the job definition text is
 * empty.
 */
package com.valnorex.sky.workflow.executor;

public class WorkflowTaskSystemException extends RuntimeExceptionWithCorrelationId
{
    private static final long serialVersionUID = 1L;

    public WorkflowTaskSystemException()
    {
        super();
    }

    public WorkflowTaskSystemException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WorkflowTaskSystemException(String message)
    {
        super(message);
    }

    public WorkflowTaskSystemException(Throwable cause)
    {
        super(cause);
    }
}
