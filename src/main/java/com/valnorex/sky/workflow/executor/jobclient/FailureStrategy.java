/*
 * The two failure strategies a JobResourceOutput can hold in its failureStrategy field.
 */
package com.valnorex.sky.workflow.executor.jobclient;

public enum FailureStrategy {

	FAIL_FAST, AT_LEAST_ONE_SUCCESS
}
