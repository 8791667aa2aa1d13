package com.valnorex.sky.utilities.url;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Parses s3, http and https URLs into pointers.
 */
public final class CloudDataPointerFactory {

	private static final String S3_PREFIX = "s3://";

	private CloudDataPointerFactory() {
	}

	/**
	 * @throws IllegalArgumentException for a malformed URL, an S3 URL without a bucket or another
	 *             scheme
	 */
	public static CloudDataPointer parse(String url) {
		if (url == null) {
			throw new IllegalArgumentException("No URL given");
		}
		if (url.regionMatches(true, 0, S3_PREFIX, 0, S3_PREFIX.length())) {
			// S3 keys may hold characters that java.net.URI refuses, so the key is kept as plain text.
			String bucketAndKey = url.substring(S3_PREFIX.length());
			int slash = bucketAndKey.indexOf('/');
			String bucket = slash < 0 ? bucketAndKey : bucketAndKey.substring(0, slash);
			if (bucket.isEmpty()) {
				throw new IllegalArgumentException("No bucket in S3 URL: " + url);
			}
			return new S3DataPointer(bucket, slash < 0 ? null : bucketAndKey.substring(slash + 1));
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Malformed URL: " + url, e);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
			return new HttpDataPointer(url);
		}
		throw new IllegalArgumentException("Not an s3, http or https URL: " + url);
	}
}
