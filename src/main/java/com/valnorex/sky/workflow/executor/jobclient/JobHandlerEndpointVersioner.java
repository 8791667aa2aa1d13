/*
 * Normalizes a job handler base URL. It adds a trailing slash and, when the URL then ends in
 * :8211/, resolves v1/ against it; a malformed URL is logged and rethrown unchecked.
 */
package com.valnorex.sky.workflow.executor.jobclient;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobHandlerEndpointVersioner {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobHandlerEndpointVersioner.class);

	public static final String UNVERSIONED_ENDPOINT_SUFFIX = ":8211/";
	public static final String V1_ENDPOINT_SUFFIX = "v1/";

	private JobHandlerEndpointVersioner() {
	}

	public static String ensureValidVersionedEndpoint(String endPointStr) {
		try {
			return convertUnversionedUrlToV1(endPointStr).toString();
		} catch (MalformedURLException e) {
			LOGGER.error("Error parsing job handler end point url:" + endPointStr, e);
			throw new RuntimeException(e);
		}
	}

	/*
	 * Convert unversioned job handler endpoint to versioned v1 endpoints
	 * Eg.: an url ending in :8211/ gets v1/ appended
	 */
	private static URL convertUnversionedUrlToV1(String urlStr) throws MalformedURLException {
		URL url = new URL(ensureTrailingSlash(urlStr));
		if (url.toString().endsWith(UNVERSIONED_ENDPOINT_SUFFIX)) {
			return new URL(url, V1_ENDPOINT_SUFFIX);
		} else {
			return url;
		}
	}

	private static String ensureTrailingSlash(String str) {
		String result = str;
		if (!str.endsWith("/")) {
			result += "/";
		}
		return result;
	}
}
