/*
 * Checks how CloudDataPointerFactory splits S3 URLs into bucket and key, how append adds text to
 * S3 keys and http paths, and which inputs it refuses with IllegalArgumentException.
 */
package com.valnorex.sky.utilities.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CloudDataPointerFactoryTest {

	@Test
	void parsesS3AndHttpUrlsAndAppendsAsPlainText() {
		S3DataPointer s3 = (S3DataPointer) CloudDataPointerFactory.parse("s3://bucket/dir/file.txt");
		assertEquals("bucket", s3.getBucket());
		assertEquals("dir/file.txt", s3.getKey());
		// The space would make java.net.URI fail. The S3 branch never builds a URI, so the key
		// comes back as written.
		assertEquals("data/my reads.fastq", ((S3DataPointer) CloudDataPointerFactory.parse("s3://lab/data/my reads.fastq")).getKey());
		S3DataPointer bucketOnly = (S3DataPointer) CloudDataPointerFactory.parse("s3://bucket");
		assertNull(bucketOnly.getKey());
		// The null key counts as empty, and append adds no slashes: "run-42/" and then "gce.log"
		// give the key run-42/gce.log.
		assertEquals("s3://bucket/run-42/gce.log", bucketOnly.append("run-42/").append("gce.log").toString());
		// Equality compares toString, so pointers built in different ways are equal when their
		// URLs match.
		assertEquals(CloudDataPointerFactory.parse("s3://bucket/a/b"), CloudDataPointerFactory.parse("s3://bucket/a/").append("b"));

		HttpDataPointer http = (HttpDataPointer) CloudDataPointerFactory.parse("https://host/dir/f.txt?X-Amz-Signature=1");
		assertEquals("/dir/f.txt", http.getPath());
		// append puts the text before the '?', so the query string stays at the end.
		assertEquals("https://host/dir/f.txt.bak?X-Amz-Signature=1", http.append(".bak").toString());
	}

	@Test
	void rejectsOtherSchemesMalformedUrlsAndS3WithoutBucket() {
		for (String url : new String[] { "ftp://host/file", "s3://", "s3:///key", "s3:/bucket/key", "http://host/a b", "no url", null }) {
			assertThrows(IllegalArgumentException.class, () -> CloudDataPointerFactory.parse(url), String.valueOf(url));
		}
	}
}
