/*
 * Tracks one execution's state as a status text, a percentage that never moves backwards and the
 * first error reported. getStatus shows the error alone if one was set, otherwise status with
 * progress, e.g. "Executing (40%)".
 */
package com.valnorex.sky.workflow.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the progress and error status of an execution
 */
public class ClcServerExecutionStatus {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClcServerExecutionStatus.class);

	private int progress = 0;
	private String status = "Executing";
	private String error;

	public void updateStatus(String status) {
		this.status = status;
	}

	/**
	 * A non-numeric string is logged and dropped, so progress keeps its old value.
	 */
	public void updateProgress(String progress) {
		try {
			updateProgress(Integer.parseInt(progress));
		} catch (Exception e) {
			LOGGER.error("Invalid progress format: " + progress, e);
		}
	}

	public void updateProgress(int progress) {
		if (progress > 100) {
			LOGGER.warn("CLC Server reported progress value above 100: " + progress);
			this.progress = 100;
		} else {
			// Smaller values are ignored, so reporting 60 and then 40 leaves 60, and a negative
			// value leaves the start value of 0.
			this.progress = Math.max(this.progress, progress);
		}
	}

	public String getStatus() {
		if (error != null) {
			return error;
		}

		return status + " (" + progress + "%)";
	}

	public void updateError(String error) {
		// Only the first error is kept, and later ones are ignored.
		if (this.error == null) {
			this.error = error;
		}
	}

	public int getProgress() {
		return this.progress;
	}
}
