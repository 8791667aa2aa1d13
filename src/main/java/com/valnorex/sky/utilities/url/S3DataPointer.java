package com.valnorex.sky.utilities.url;

/**
 * An S3 URL: s3://bucket/key. The key is null when the URL names only the bucket.
 */
public final class S3DataPointer extends CloudDataPointer {

	private final String bucket;
	private final String key;

	public S3DataPointer(String bucket, String key) {
		this.bucket = bucket;
		this.key = (key == null || key.isEmpty()) ? null : key;
	}

	public String getBucket() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	@Override
	public S3DataPointer append(String text) {
		return new S3DataPointer(bucket, (key == null ? "" : key) + text);
	}

	@Override
	public String toString() {
		return "s3://" + bucket + "/" + (key == null ? "" : key);
	}
}
