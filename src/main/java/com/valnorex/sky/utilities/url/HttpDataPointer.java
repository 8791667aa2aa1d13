package com.valnorex.sky.utilities.url;

import java.net.URI;

/**
 * An http or https URL, e.g. a presigned S3 URL. Appended text goes to the path, before the query.
 */
public final class HttpDataPointer extends CloudDataPointer {

	private final String url;

	public HttpDataPointer(String url) {
		this.url = url;
	}

	public String getPath() {
		return URI.create(url).getPath();
	}

	@Override
	public HttpDataPointer append(String text) {
		int query = url.indexOf('?');
		return query < 0 ? new HttpDataPointer(url + text) : new HttpDataPointer(url.substring(0, query) + text + url.substring(query));
	}

	@Override
	public String toString() {
		return url;
	}
}
