/*
 * Turns the parsed output of the clcserver command line into CltJobStatus updates for a listener.
 * It keeps a running ClcServerExecutionStatus. "Message" values that match the process-status
 * pattern update status and progress, and "Error" values record an error message. Every key-value
 * line, every free-text block and the constructor itself push a fresh snapshot to the listener.
 * Parse failures are rethrown as GxServerException.
 */
package com.valnorex.sky.workflow.executor.clt;

import com.valnorex.sky.workflow.executor.ClcServerExecutionStatus;
import com.valnorex.sky.workflow.executor.gx.GxServerException;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public final class CltOutputInterpreter implements CltOutputHandler {

	private final Consumer<CltJobStatus> jobStatusListener;
	ClcServerExecutionStatus lastStatus = new ClcServerExecutionStatus();
	private static final Logger LOGGER = LoggerFactory.getLogger(CltOutputInterpreter.class);
	/**
	 * Example: "ProcessStatus [status=Running, progress=42]" gives status "Running" and progress
	 * "42". The progress group may also be empty or negative.
	 */
	static Pattern processStatusPattern = Pattern.compile("ProcessStatus \\[status=(?<status>.*), progress=(?<progress>-?[0-9]*)\\]");
	/**
	 * For "java.io.IOException: disk full" the greedy prefix ends at the last "Exception: ", which
	 * leaves "disk full" as the message.
	 */
	static Pattern exceptionMessagePattern = Pattern.compile("(.*Exception: )?(?<message>.*)");

	@Autowired
	public CltOutputInterpreter(Consumer<CltJobStatus> jobStatusListener) {
		this.jobStatusListener = jobStatusListener;
		// Publishes the initial status so the listener has a value before any output arrives.
		jobStatusListener.accept(getCurrentStatus());
	}

	@Override
	public void handleKeyValue(String key, String value) {
		if ("Message".equals(key)) {
			Matcher progressRegexMatch = processStatusPattern.matcher(value);
			if (progressRegexMatch.matches()) {
				lastStatus.updateStatus(progressRegexMatch.group("status"));
				lastStatus.updateProgress(progressRegexMatch.group("progress"));
			}
		} else if ("Error".equals(key)) {
			Matcher m = exceptionMessagePattern.matcher(value);
			if (m.matches()) {
				// keep only the exception message
				lastStatus.updateError(m.group("message"));
			} else {
				lastStatus.updateError(value);
			}
		} else {
			LOGGER.debug(key + ": " + value);
		}
		// Runs for every key, including keys that are only logged, so the listener sees a snapshot
		// after each key-value line.
		jobStatusListener.accept(getCurrentStatus());
	}

	private CltJobStatus getCurrentStatus()
	{
		// These snapshots carry empty free text; only handleFreeText attaches text.
		return new CltJobStatus(lastStatus.getStatus(), lastStatus.getProgress());
	}

	@Override
	public void handleFreeText(String freeText)
	{
		jobStatusListener.accept(getCurrentStatus().withFreeText(freeText));
	}

	@Override
	public void handleException(Exception e) {
		// GxServerException is unchecked, so it propagates out of LineGobbler.run and the sink.
		// Inside execute's thread it is stored as the session's exception.
		throw new GxServerException("clcserver command line output parse error", e);
	}
}
