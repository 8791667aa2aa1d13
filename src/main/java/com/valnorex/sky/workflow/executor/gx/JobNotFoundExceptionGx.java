/*
 * Checked exception that wraps a cause; its message comes from the cause's toString.
 */
package com.valnorex.sky.workflow.executor.gx;

public class JobNotFoundExceptionGx extends Exception {

    private static final long serialVersionUID = 1L;

    public JobNotFoundExceptionGx(Throwable cause) {
        super(cause);
    }
}
