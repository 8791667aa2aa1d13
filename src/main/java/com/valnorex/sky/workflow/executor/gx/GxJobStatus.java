/*
 * Immutable snapshot of one job update: its update type, description, job id, optional server
 * command output, optional free text and a progress value. The shorter constructors and ofFreeText
 * leave the fields they do not take as null, and progress as 0. Readers must therefore null-check
 * metadata and free text according to how the instance was built.
 */
package com.valnorex.sky.workflow.executor.gx;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;

public final class GxJobStatus {
	private final JobUpdateType updateType;
	private final String description;
	private final String gxJobId;
	private final ServerCommandOutput gxExecutionMetadata;
	private final String freeText;
	private final int progress;

	/** Constructor to use for e.g. COMPLETED or ERROR job status updates */
	public GxJobStatus(JobUpdateType updateType, String description, String gxJobId,
			ServerCommandOutput gxExecutionMetadata) {
		// Free text defaults to null and progress to 0, so a completed status built here reports
		// progress 0 unless the full constructor is used.
		this(updateType, description, gxJobId, gxExecutionMetadata, null, 0);
	}

	/** Constructor setting all fields */
	public GxJobStatus(JobUpdateType updateType, String description, String gxJobId,
			ServerCommandOutput gxExecutionMetadata, String freeText, int progress) {
		this.updateType = updateType;
		this.description = description;
		this.gxJobId = gxJobId;
		this.gxExecutionMetadata = gxExecutionMetadata;
		this.freeText = freeText;
		this.progress = progress;
	}

	/** Factory to use for e.g. RUNNING job status update */
	public static GxJobStatus ofFreeText(JobUpdateType updateType, String description, String gxJobId, String freeText,
			int progress) {
		// Metadata is null here, so getGxExecutionMetadata returns null for free-text updates.
		return new GxJobStatus(updateType, description, gxJobId, null, freeText, progress);
	}

	/** Constructor to use for e.g. RUNNING job status updates */
	public GxJobStatus(JobUpdateType updateType, String description, String gxJobId) {
		// Chains through the four-argument constructor, so metadata and free text end up null and
		// progress 0.
		this(updateType, description, gxJobId, null);
	}

	public JobUpdateType getUpdateType() {
		return updateType;
	}

	public String getDescription() {
		return description;
	}
	
	public int getProgress() {
		return progress;
	}

	public String getGxJobId() {
		return gxJobId;
	}

	public ServerCommandOutput getGxExecutionMetadata() {
		return gxExecutionMetadata;
	}

	public String getFreeText() {
		return freeText;
	}

	@Override
	public String toString() {
		return "GxJobStatus [updateType=" + updateType + ", description=" + description + ", gxJobId=" + gxJobId
				+ ", gxExecutionMetadata=" + gxExecutionMetadata + ", freeText=" + freeText + ", progress=" + progress
				+ "]";
	}

	public GxJobStatus getCopy() {
		// Builds a new instance with the same field values; referenced objects such as the
		// metadata are shared between the two instances, not duplicated.
		return new GxJobStatus(this.getUpdateType(), this.getDescription(), this.getGxJobId(), this.getGxExecutionMetadata(), this.getFreeText(), this.getProgress());
	}

}
