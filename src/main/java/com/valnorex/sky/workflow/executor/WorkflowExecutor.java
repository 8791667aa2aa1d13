package com.valnorex.sky.workflow.executor;

/**
 * Public interface to the workflow executor
 */
public interface WorkflowExecutor extends Runnable {
	//Executors are meant to be run in their own thread
}
