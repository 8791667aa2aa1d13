package com.valnorex.sky.jobhandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the job handler service, for local runs and tests. It serves the REST calls of
 * JobHandlerClient on 127.0.0.1: GET /v1/job hands out each given job once, then answers 404;
 * PUT /v1/status records and prints a status report and answers 409 for a job that was never
 * handed out or was cancelled; DELETE /v1/job/&lt;id&gt; cancels a handed-out job.
 *
 * Usage: JobHandlerStandIn [port] job.json... (port defaults to 8211, 0 picks a free port).
 */
public class JobHandlerStandIn {

	public static final int DEFAULT_PORT = 8211;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final int requestedPort;
	private final Deque<Map.Entry<String, String>> pendingJobs = new ArrayDeque<>();
	private final Set<String> handedOut = new HashSet<>();
	private final Set<String> cancelled = new HashSet<>();
	private final List<JsonNode> reports = new ArrayList<>();
	private HttpServer server;

	/**
	 * Each entry is one JobResource as JSON; a job without a jobId is refused here.
	 */
	public JobHandlerStandIn(int port, List<String> jobJsons) throws IOException {
		this.requestedPort = port;
		for (String json : jobJsons) {
			String jobId = jobIdOf(MAPPER.readTree(json));
			if (jobId == null) {
				throw new IllegalArgumentException("Job JSON without jobId: " + json);
			}
			pendingJobs.add(Map.entry(jobId, json));
		}
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/v1/job", this::handleJob);
		server.createContext("/v1/status", this::handleStatus);
		server.start();
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Stops outside the lock, which a request being handled may be waiting for.
	 */
	public void stop() {
		HttpServer running;
		synchronized (this) {
			running = server;
			server = null;
		}
		if (running != null) {
			running.stop(0);
		}
	}

	/**
	 * Returns false when the job was never handed out.
	 */
	public synchronized boolean cancel(String jobId) {
		boolean known = handedOut.contains(jobId);
		if (known) {
			cancelled.add(jobId);
		}
		return known;
	}

	/**
	 * Every report received so far, in order of arrival, including rejected ones.
	 */
	public synchronized List<JsonNode> reports() {
		return new ArrayList<>(reports);
	}

	private void handleJob(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("GET".equals(method) && ("/v1/job".equals(path) || "/v1/job/".equals(path))) {
			Map.Entry<String, String> job;
			synchronized (this) {
				job = pendingJobs.poll();
				if (job != null) {
					handedOut.add(job.getKey());
				}
			}
			respond(exchange, job == null ? 404 : 200, job == null ? null : job.getValue());
		} else if ("DELETE".equals(method) && path.startsWith("/v1/job/") && path.length() > "/v1/job/".length()) {
			String jobId = path.substring("/v1/job/".length());
			boolean found = cancel(jobId);
			System.out.println("cancel " + jobId + (found ? "" : " (unknown job)"));
			respond(exchange, found ? 200 : 404, null);
		} else {
			respond(exchange, 405, null);
		}
	}

	private void handleStatus(HttpExchange exchange) throws IOException {
		JsonNode report = null;
		try {
			report = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
		} catch (IOException e) {
			// unparsable body: answered 400 below
		}
		if (!"PUT".equals(exchange.getRequestMethod()) || report == null || !report.isObject()) {
			respond(exchange, "PUT".equals(exchange.getRequestMethod()) ? 400 : 405, null);
			return;
		}
		String jobId = jobIdOf(report);
		boolean accepted;
		synchronized (this) {
			reports.add(report);
			accepted = jobId != null && handedOut.contains(jobId) && !cancelled.contains(jobId);
		}
		System.out.println(describe(report) + (accepted ? "" : " -> 409"));
		respond(exchange, accepted ? 200 : 409, null);
	}

	/**
	 * One line: job id, report type, progress, message (line breaks shown as \n), result URL.
	 */
	private static String describe(JsonNode report) {
		JsonNode progress = report.path("metrics").path("progress");
		StringBuilder line = new StringBuilder("status ").append(report.path("jobId").asText("?"))
				.append(' ').append(report.path("reportType").asText("?"))
				.append(" progress=").append(progress.isNumber() ? progress.asText() : "-")
				.append(" message=\"").append(report.path("message").asText("").replace("\r", "").replace("\n", "\\n")).append('"');
		String resultUrl = report.path("resultUrl").asText("");
		if (!resultUrl.isEmpty()) {
			line.append(" resultUrl=").append(resultUrl);
		}
		return line.toString();
	}

	private static String jobIdOf(JsonNode node) {
		JsonNode id = node.get("jobId");
		return id == null || id.isNull() ? null : id.asText();
	}

	private static void respond(HttpExchange exchange, int code, String json) throws IOException {
		try (exchange) {
			if (json == null) {
				exchange.sendResponseHeaders(code, -1);
			} else {
				byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(code, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		List<String> files = new ArrayList<>(Arrays.asList(args));
		if (!files.isEmpty() && files.get(0).matches("\\d+")) {
			port = Integer.parseInt(files.remove(0));
		}
		List<String> jobs = new ArrayList<>();
		for (String file : files) {
			jobs.add(Files.readString(Path.of(file)));
		}
		JobHandlerStandIn standIn = new JobHandlerStandIn(port, jobs);
		standIn.start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		System.out.println("Job handler stand-in at http://127.0.0.1:" + standIn.getPort() + "/v1/ with " + jobs.size() + " job(s)");
	}
}
