/*
 * Immutable progress value with value equality: two metrics are equal when their progress numbers
 * match, and hashCode uses the same field. The constructor accepts any int.
 */
package com.valnorex.sky.workflow.executor.jobclient;

/**
 * Metrics sent with a {@link JobStatusReport}; progress is a percentage.
 */
public final class JobMetrics {

	private final int progress;

	public JobMetrics(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(progress);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JobMetrics && ((JobMetrics) obj).progress == progress;
	}

	@Override
	public String toString() {
		return "JobMetrics [progress=" + progress + "]";
	}
}
