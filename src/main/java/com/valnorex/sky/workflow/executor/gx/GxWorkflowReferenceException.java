/*
 * Checked exception that carries a message and, through the first constructor, an underlying
 * cause.
 */
package com.valnorex.sky.workflow.executor.gx;

public class GxWorkflowReferenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public GxWorkflowReferenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GxWorkflowReferenceException(String message) {
        super(message);
    }

}
