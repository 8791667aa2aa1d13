/*
 * Checks how a job handler endpoint is given a version path or a trailing slash, and that an
 * endpoint without a scheme is refused.
 */
package com.valnorex.sky.workflow.executor.jobclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JobHandlerEndpointVersionerTest {

	@Test
	void unversionedDefaultPortGetsV1AndOthersATrailingSlash() {
		// Port 8211 without a version gains "/v1/", and an endpoint already ending in "/v1/" is
		// unchanged. Port 9000 only gains a slash. "jobs:8211" has no scheme and throws.
		assertEquals("http://jobs:8211/v1/", JobHandlerEndpointVersioner.ensureValidVersionedEndpoint("http://jobs:8211"));
		assertEquals("http://jobs:8211/v1/", JobHandlerEndpointVersioner.ensureValidVersionedEndpoint("http://jobs:8211/v1/"));
		assertEquals("http://jobs:9000/", JobHandlerEndpointVersioner.ensureValidVersionedEndpoint("http://jobs:9000"));
		assertThrows(RuntimeException.class, () -> JobHandlerEndpointVersioner.ensureValidVersionedEndpoint("jobs:8211"));
	}
}
