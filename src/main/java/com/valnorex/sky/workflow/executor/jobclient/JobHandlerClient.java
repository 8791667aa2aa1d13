/*
 * Talks to the job handler over HTTP through one RestTemplate. The constructors fix the base URL
 * once, endpointUrl appends a relative path to it, getAvailableJob polls with GET job and
 * sendJobStatusReport sends PUT status. HTTP failures become CommunicationException, except that a
 * 404 while polling means no job and a 409 while reporting means the job id is unknown.
 */
package com.valnorex.sky.workflow.executor.jobclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class JobHandlerClient {

	private static final String ENV_API = "JOB_HANDLER_API";

	private static final String DEFAULT_API = "http://localhost:8211/v1/";

	private static final Logger LOGGER = LoggerFactory.getLogger(JobHandlerClient.class);

	private final String baseUrl;

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * The JOB_HANDLER_API environment variable wins when it is set and non-empty, and it is
	 * normalized through JobHandlerEndpointVersioner; otherwise the built-in default, which
	 * already ends in v1/, is used unchanged.
	 */
	private String getJobHandlerApiEndpoint() {
		String api = System.getenv(ENV_API);
		if (api != null && !api.isEmpty()) {
			String endpointUrl = JobHandlerEndpointVersioner.ensureValidVersionedEndpoint(api);
			LOGGER.info("Using job handler url from environment: " + endpointUrl);
			return endpointUrl;
		} else {
			LOGGER.info("Using default job handler url: " + DEFAULT_API);
			return DEFAULT_API;
		}
	}

	private String endpointUrl(String relativeUrl) {
		return baseUrl + relativeUrl;
	}

	public JobHandlerClient() {
		this.baseUrl = getJobHandlerApiEndpoint();
	}

	public JobHandlerClient(String baseUrl) {
		this.baseUrl = JobHandlerEndpointVersioner.ensureValidVersionedEndpoint(baseUrl);
		LOGGER.info("Job handler url set to: " + this.baseUrl);
	}

	/**
	 * 
	 * @return A job resource or null if no job was available
	 * @throws CommunicationException
	 */
	public JobResource getAvailableJob() throws CommunicationException {
		JobResource restReply = null;
		try {
			restReply = restTemplate.getForObject(endpointUrl("job"), JobResource.class);
		} catch (HttpClientErrorException e) {
			// A 404 means no job is waiting, so it falls through and null is returned; every other
			// client error is wrapped.
			if (e.getStatusCode() != HttpStatus.NOT_FOUND) {
				throw new CommunicationException("Failed to get job from Job Handler", e);
			}
		} catch (RestClientException e) {
			throw new CommunicationException("Failed to get job from Job Handler", e);
		}
		return restReply;
	}

	public void sendJobStatusReport(JobStatusReport statusReport) throws JobNotFoundException, CommunicationException {
		try {
			LOGGER.debug("Sending job status report {}", statusReport);
			restTemplate.put(endpointUrl("status"), statusReport);
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode() == HttpStatus.CONFLICT) {
				throw new JobNotFoundException("Job Handler did not recognize the job id related to the status report. Report: " + statusReport, e);
			} else {
				LOGGER.debug("Unexpected HTTP status while trying to send job status", e);
				throw new CommunicationException(e);
			}
		} catch (RestClientException e) {
			LOGGER.debug("Client error while trying to send job status", e);
			throw new CommunicationException(e);
		}
	}

}
