/*
 * Callback contract for parsed command output: key-value lines, free-text blocks and read
 * failures.
 */
package com.valnorex.sky.workflow.executor.clt;

public interface CltOutputHandler {
	void handleKeyValue(String key, String value);

	void handleFreeText(String freeText);

	void handleException(Exception exception);
}
