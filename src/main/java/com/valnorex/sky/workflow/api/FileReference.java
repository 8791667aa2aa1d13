package com.valnorex.sky.workflow.api;

import com.valnorex.sky.utilities.url.CloudDataPointer;

import java.io.Serializable;

/**
 * An uploaded file in a {@link WorkflowExecutorResult}: its URL and etag.
 */
public final class FileReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String etag;

	public FileReference(CloudDataPointer url, String etag) {
		this.url = url.toString();
		this.etag = etag;
	}

	public String getUrl() {
		return url;
	}

	public String getEtag() {
		return etag;
	}
}
