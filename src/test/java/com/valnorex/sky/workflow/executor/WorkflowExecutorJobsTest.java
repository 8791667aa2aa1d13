/*
 * Runs whole jobs through WorkflowExecutorGx against a local S3 that serves a folder on disk, the
 * JobHandlerStandIn HTTP job handler and the command line script under stubs. The tests then read
 * the reports the handler received and the objects in the bucket's folder. Each test writes job
 * definitions into the bucket with put and builds job entries with job. It then calls run, which
 * starts the handler, runs one executor per job and stops the handler. The executor built in
 * executor records each protection switch and each user and password given to the command line,
 * and the tests check those afterwards.
 */
package com.valnorex.sky.workflow.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.jobhandler.JobHandlerStandIn;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.workflow.executor.clt.CltSession;
import com.valnorex.sky.workflow.executor.gx.GxPersistenceModelLocations;
import com.valnorex.sky.workflow.executor.gx.GxServerClient;
import com.valnorex.sky.workflow.executor.gx.GxServerLimitedModeException;
import com.valnorex.sky.workflow.executor.gx.GxSessionProvider;
import com.valnorex.sky.workflow.executor.gx.GxSessionProviderCachedLocal;
import com.valnorex.sky.workflow.executor.jobclient.JobHandlerClient;
import com.valnorex.sky.workflow.executor.lifecycle.TerminationProtectionControlAdapter;
import com.valnorex.sky.workflow.executor.transfer.LocalS3;
import com.valnorex.sky.workflow.executor.transfer.S3FileTransferAdapter;
import com.valnorex.sky.workflow.executor.transfer.UrlValidatorAdapter;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.clientserver.session.ServerSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs jobs through the executor as the start joins it, behind the licence check: the Gx server is
 * a stand-in session handed over by the test, S3 is S3Proxy, the job handler is its stand-in.
 */
class WorkflowExecutorJobsTest {

	/**
	 * JSON fragment shared by most definitions: the workflow in bucket bkt and results under
	 * results/. The assertions show each job's files under results/<job id>/, or
	 * results/<jobName>-<job id>/ when a job name is set.
	 */
	private static final String WORKFLOW = "\"workflowUrl\":\"s3://bkt/wf/count.cpw\",\"destinationUrl\":\"s3://bkt/results/\"";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Static, because one S3 serves all tests; it is started in startS3 and closed in stopS3.
	 */
	private static LocalS3 s3;

	/**
	 * JUnit gives each test a fresh folder, which serves as the server's persistence root.
	 */
	@TempDir
	Path root;
	private ServerSession session;
	/**
	 * JUnit makes a new test instance per test method by default, so the protection and password
	 * records start empty in each test.
	 */
	private final List<Boolean> protection = new ArrayList<>();
	/**
	 * Maps the value after -U on each command line to the value after -W.
	 */
	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	@BeforeAll
	static void startS3() throws Exception {
		s3 = LocalS3.start();
		Path cpw = Files.createDirectories(s3.basedir().resolve("bkt/wf")).resolve("count.cpw");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(cpw))) {
			zip.putNextEntry(new ZipEntry("workflow.properties"));
			zip.write("id=com.example.count\nname=count\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("WorkflowDescription.xml"));
			zip.write(("<WorkflowDescription><inputs><input name=\"reads\" type=\"ValueTypeClcUrlFile\"/></inputs><parameters>"
					+ "<parameter name=\"report\" type=\"ValueTypeClcUrlFile\"/><parameter name=\"note\" type=\"ValueTypeString\"/>"
					+ "</parameters></WorkflowDescription>").getBytes(StandardCharsets.UTF_8));
		}
		// A single four-line record; the command-line test expects "4 lines" for it.
		put("data/reads.fastq", "@r1\nACGT\n+\nIIII\n");
	}

	@AfterAll
	static void stopS3() throws Exception {
		s3.close();
	}

	@BeforeEach
	void createPersistenceFolders() throws Exception {
		// The persistence layout is created under the fresh root before each test.
		for (String folder : List.of("input/S3", "output", "import-export/S3-import", "import-export/S3-export")) {
			Files.createDirectories(root.resolve(folder));
		}
		// The settings-based start reads the persistence root from this property, and
		// theStartBuildsTheExecutorFromTheSettings expects its output folder under root.
		System.setProperty("clc.server.persistence.path", root.toString());
		// Most tests hand this session to the executor through a lambda. The licence test builds
		// its own session provider instead.
		session = ConnectionFactory.createSession("localhost", "7777", "root", "secret");
	}

	@Test
	void theStartBuildsTheExecutorFromTheSettings() {
		// The property is set only for this test and cleared in finally, so the other tests see no
		// command setting.
		System.setProperty("clc.clt.command", "/opt/gx/clcserver");
		try (AnnotationConfigApplicationContext context = WorkflowExecutorApplication.createContext()) {
			assertEquals("/opt/gx/clcserver", context.getBean(CltSession.class).getCommand());
			assertEquals(root.resolve("output"), context.getBean(GxPersistenceModelLocations.class).getFilePersistenceModelRootPathOutput());
		} finally {
			System.clearProperty("clc.clt.command");
		}
	}

	@Test
	void jobWithoutParametersRunsThroughTheApi() throws Exception {
		put("jobs/api.json", "{" + WORKFLOW + "}");
		// A null jobOutput leaves the entry without batch output.
		List<JsonNode> reports = run(() -> session, job("api", "root", null)).reports();

		// The first report the handler receives is RUNNING.
		assertEquals("RUNNING", reports.get(0).get("reportType").asText());
		assertReport(finalReport(reports), "COMPLETED", "Success (100%)", "s3://bkt/results/api/Result.json");
		JsonNode result = MAPPER.readTree(object("results/api/Result.json").toFile());
		assertEquals("COMPLETED", result.get("resultType").asText());
		assertEquals("s3://bkt/results/api/gce.log", result.get("jobLogUrl").asText());
		// Result.json lists the server command output and the workflow's count/run.txt, but
		// neither itself nor gce.log.
		assertEquals(Set.of("s3://bkt/results/api/ServerCommandOutput.xml", "s3://bkt/results/api/count/run.txt"), urls(result));
		assertTrue(Files.readString(object("results/api/ServerCommandOutput.xml")).contains("com.example.count"));
		assertTrue(Files.exists(object("results/api/gce.log")));
		// Protection is recorded as off, then on, then off for the single job.
		assertEquals(List.of(false, true, false), protection);
	}

	@Test
	void jobWithParametersRunsThroughTheCommandLineAsItsUser() throws Exception {
		// The job name run makes the results folder results/run-clt. reads names the uploaded
		// FASTQ object, and report names an S3 folder for the workflow's report.
		put("jobs/clt.json", "{" + WORKFLOW + ",\"jobName\":\"run\",\"parameters\":{\"reads\":[\"s3://bkt/data/reads.fastq\"],\"report\":[\"s3://bkt/reports/\"]}}");
		// This second definition gives note a clcfile URL to a file that does not exist, so the
		// job should fail.
		put("jobs/missing.json", "{" + WORKFLOW + ",\"parameters\":{\"note\":[\"clcfile:///no/such/file\"]}}");
		// Both entries share one handler, and run starts one executor for each.
		JobHandlerStandIn jobHandler = run(() -> session, job("clt", "alice", null), job("missing", "root", null));

		assertReport(finalReport(reports(jobHandler, "clt")), "COMPLETED", "Success", "s3://bkt/results/run-clt/Result.json");
		String result = Files.readString(object("reports/run-clt/result.txt"));
		assertTrue(result.contains("reads.fastq (reads): 4 lines"), result);
		// the command line stand-in's last progress reaches the reports
		assertTrue(reports(jobHandler, "clt").stream().anyMatch(r -> r.get("message").asText().equals("Uploading") && r.get("metrics").get("progress").asInt() == 100));
		// The job log records that the job ran as alice, the user from the job entry.
		assertTrue(Files.readString(object("results/run-clt/gce.log")).contains("as alice"));
		// the job's user logs in with a password of its own, the default user with the executor's
		assertNotEquals("password", passwords.get("alice"));
		assertEquals("secret", passwords.get("root"));

		// The failure message names both the missing path and the parameter.
		assertReport(finalReport(reports(jobHandler, "missing")), "FAILED", "File not found: /no/such/file (parameter note)", "s3://bkt/results/missing/Result.json");
	}

	@Test
	void batchJobsHandOnTempOutputsThroughJobReferences() throws Exception {
		// The parent marks its count folder as one that is not uploaded to its results.
		put("jobs/parent.json", "{" + WORKFLOW + ",\"deleteFolders\":[\"count\"]}");
		// The child reads its input through a job reference to batch-7's count folder, the
		// parent's batch id.
		put("jobs/child.json", "{" + WORKFLOW + ",\"parameters\":{\"reads\":[\"job://batch-7/count\"],\"report\":[\"s3://bkt/reports/\"]}}");
		put("jobs/orphan.json", "{" + WORKFLOW + ",\"parameters\":{\"reads\":[\"job://batch-9/count\"]}}");
		String output = "{\"batchJobId\":\"%s\",\"tempS3Url\":\"s3://bkt/tmp\",\"requiredTempOutputFolders\":[\"count\"],\"failureStrategy\":\"FAIL_FAST\"}";
		JobHandlerStandIn jobHandler = run(() -> session, job("parent", "root", String.format(output, "batch-7")),
				job("child", "root", String.format(output, "batch-8")), job("orphan", "root", String.format(output, "batch-10")));

		assertEquals("COMPLETED", finalReport(reports(jobHandler, "parent")).get("reportType").asText());
		// The parent's count output lies under tmp/batch-7/ and not under its results folder,
		// while its server command output is still uploaded there.
		assertTrue(Files.exists(object("tmp/batch-7/count/run.txt")));
		assertFalse(Files.exists(object("results/parent/count/run.txt")));
		assertTrue(Files.exists(object("results/parent/ServerCommandOutput.xml")));

		assertEquals("COMPLETED", finalReport(reports(jobHandler, "child")).get("reportType").asText());
		String result = Files.readString(object("reports/child/result.txt"));
		// The child's reads resolved to the parent's run.txt, which has one line.
		assertTrue(result.contains("run.txt (reads): 1 lines"), result);

		// No job wrote output for batch-9, so the reference resolves to no files and the job fails
		// with that count.
		assertReport(finalReport(reports(jobHandler, "orphan")), "FAILED",
				"Error, parameter reads refers to job batch-9 output folder /count but 0 files were found.", "s3://bkt/results/orphan/Result.json");
	}

	@Test
	void faultyJobDefinitionsEndTheJobWithTheirMessage() throws Exception {
		// Map.of has no fixed iteration order, so the jobs are queued in any order, and each is
		// checked later by its id.
		Map<String, String> definitions = Map.of("unparsable", "{\"workflowUrl\":", "empty", "", "noworkflow", "{\"destinationUrl\":\"s3://bkt/results/\"}",
				"nodestination", "{\"workflowUrl\":\"s3://bkt/wf/count.cpw\"}", "malformed", "{\"workflowUrl\":\"s3://bkt/wf/count.cpw\",\"destinationUrl\":\"ftp://x/\"}",
				"system", "{\"workflowUrl\":\"ftp://x/count.cpw\",\"destinationUrl\":\"s3://bkt/results/\",\"jobName\":\"s p\"}");
		List<String> jobs = new ArrayList<>();
		for (Map.Entry<String, String> definition : definitions.entrySet()) {
			put("jobs/" + definition.getKey() + ".json", definition.getValue());
			jobs.add(job(definition.getKey(), "root", null));
		}
		// This entry's definition link is an http URL on port 1 of the loopback address, and the
		// test expects a generic processing error for it.
		jobs.add("{\"jobId\":\"http\",\"definitionLink\":\"http://127.0.0.1:1/job.json\"}");
		JobHandlerStandIn jobHandler = run(() -> session, jobs.toArray(new String[0]));

		// Messages are compared by prefix because the error texts end in a correlation ID that
		// changes per run.
		Map<String, String> messages = Map.of("unparsable", "Unable to parse the job definition.", "empty", "Internal error (correlation ID: ",
				"noworkflow", "Missing Workflow URL field in the job definition.", "nodestination", "To run a workflow it is necessary to define an output destination.",
				"malformed", "Malformed workflow output URL: ftp://x/", "http", "Error processing job (correlationID: ");
		for (Map.Entry<String, String> message : messages.entrySet()) {
			JsonNode report = finalReport(reports(jobHandler, message.getKey()));
			assertEquals("FAILED", report.get("reportType").asText(), message.getKey());
			assertTrue(report.get("message").asText().startsWith(message.getValue()), report.toString());
		}
		// a system error of a named job reports the Result.json that was written under its name
		assertReport(finalReport(reports(jobHandler, "system")), "FAILED", "Internal error (correlation ID: ", "s3://bkt/results/s p-system/Result.json");
		assertTrue(Files.exists(object("results/s p-system/Result.json")));
	}

	@Test
	void conflictOnAStatusReportCancelsTheRunningJob() throws Exception {
		put("jobs/cancelled.json", "{" + WORKFLOW + "}");
		// The handler is built and started here directly, because this test needs a second thread
		// before the executor runs.
		JobHandlerStandIn jobHandler = new JobHandlerStandIn(0, List.of(job("cancelled", "root", null)));
		jobHandler.start();
		// Waits until the handler has received the first report and then cancels the job, so a
		// later status report meets the cancellation.
		Thread canceller = new Thread(() -> {
			try {
				while (jobHandler.reports().isEmpty()) {
					// Polls every 5 ms.
					Thread.sleep(5);
				}
				jobHandler.cancel("cancelled");
			} catch (InterruptedException e) {
				// the test ends
			}
		});
		canceller.start();
		try {
			// A single executor run on the test thread; finally stops the handler even when the
			// run throws.
			executor(() -> session, jobHandler).run();
		} finally {
			jobHandler.stop();
		}

		// No COMPLETED report reaches the handler once the job is cancelled.
		assertTrue(jobHandler.reports().stream().noneMatch(r -> r.get("reportType").asText().equals("COMPLETED")), jobHandler.reports().toString());
		// Protection is still turned off again after the cancelled job.
		assertEquals(List.of(false, true, false), protection);
	}

	@Test
	void theStartsSessionProviderRefusesAServerWithoutLicence() throws Exception {
		put("jobs/licence.json", "{" + WORKFLOW + "}");
		// Uses GxSessionProviderCachedLocal with the same host, port and user, instead of the
		// session from the lambda.
		GxSessionProviderCachedLocal sessions = new GxSessionProviderCachedLocal("localhost", "7777", "root", "secret");
		List<JsonNode> reports = run(sessions, job("licence", "root", null)).reports();

		assertReport(finalReport(reports), "FAILED", "needs a valid license to run the analysis.", "s3://bkt/results/licence/Result.json");
		assertEquals("FAILED", MAPPER.readTree(object("results/licence/Result.json").toFile()).get("resultType").asText());
		assertTrue(Files.exists(object("results/licence/gce.log")));
		assertEquals(List.of(false, true, false), protection);
		// The provider keeps refusing after the job: getSession throws
		// GxServerLimitedModeException.
		assertThrows(GxServerLimitedModeException.class, sessions::getSession);
	}

	private JobHandlerStandIn run(GxSessionProvider sessions, String... jobs) throws Exception {
		JobHandlerStandIn jobHandler = new JobHandlerStandIn(0, List.of(jobs));
		jobHandler.start();
		try {
			// A new executor is built and run for each queued job.
			for (int i = 0; i < jobs.length; i++) {
				executor(sessions, jobHandler).run();
			}
		} finally {
			jobHandler.stop();
		}
		return jobHandler;
	}

	private WorkflowExecutorGx executor(GxSessionProvider sessions, JobHandlerStandIn jobHandler) throws Exception {
		GxServerClient gxClient = new GxServerClient(sessions, new GxPersistenceModelLocations(root.toString()),
				new CltSession(Paths.get("stubs/clcserver").toAbsolutePath().toString(), "localhost", "7777") {
					@Override
					protected Process startProcess(List<String> commandLine) throws IOException {
						// Takes the value right after -U and right after -W.
						passwords.put(commandLine.get(commandLine.indexOf("-U") + 1), commandLine.get(commandLine.indexOf("-W") + 1));
						return super.startProcess(commandLine);
					}
				}, "root", "secret");
		// One adapter serves as both the transfer port and the query port.
		S3FileTransferAdapter transfer = s3.adapter();
		// Outside EC2 the real adapter only logs, so the lambda also records each switch in
		// protection for the tests to check.
		TerminationProtectionControlAdapter terminationProtection = new TerminationProtectionControlAdapter();
		return new WorkflowExecutorGx(new JobHandlerClient("http://127.0.0.1:" + jobHandler.getPort() + "/v1/"), gxClient, new ApplicationMetricService(), transfer,
				transfer, on -> {
					protection.add(on);
					terminationProtection.setTerminationProtection(on);
				}, new ServerCommandProvider(gxClient, transfer), new UrlValidatorAdapter());
	}

	/**
	 * Builds one job entry whose definition link points at jobs/<id>.json in bkt. The tag is
	 * fixed, and jobOutput is added as raw JSON when given.
	 */
	private static String job(String id, String userId, String jobOutput) {
		return "{\"jobId\":\"" + id + "\",\"definitionLink\":\"s3://bkt/jobs/" + id + ".json\",\"jobTag\":\"tag\",\"userId\":\"" + userId + "\""
				+ (jobOutput == null ? "" : ",\"jobOutput\":" + jobOutput) + "}";
	}

	private static void assertReport(JsonNode report, String type, String message, String resultUrl) {
		assertEquals(type, report.get("reportType").asText(), report.toString());
		assertTrue(report.get("message").asText().contains(message), report.toString());
		// The result URL must match exactly, while the message need only contain the given text.
		assertEquals(resultUrl, report.get("resultUrl").asText());
	}

	private static List<JsonNode> reports(JobHandlerStandIn jobHandler, String jobId) {
		List<JsonNode> reports = new ArrayList<>();
		jobHandler.reports().stream().filter(r -> r.get("jobId").asText().equals(jobId)).forEach(reports::add);
		return reports;
	}

	/** The last report that is not RUNNING. */
	private static JsonNode finalReport(List<JsonNode> reports) {
		// The copy keeps removeIf from changing the caller's list. When every report is RUNNING,
		// get throws IndexOutOfBoundsException.
		List<JsonNode> ends = new ArrayList<>(reports);
		ends.removeIf(r -> r.get("reportType").asText().equals("RUNNING"));
		return ends.get(ends.size() - 1);
	}

	private static Set<String> urls(JsonNode result) {
		Set<String> urls = new HashSet<>();
		result.get("files").forEach(file -> urls.add(file.get("url").asText()));
		return urls;
	}

	private static Path object(String key) {
		// Maps an object key in bucket bkt to its file under the local S3's base folder.
		return s3.basedir().resolve("bkt").resolve(key);
	}

	private static void put(String key, String text) throws Exception {
		// Creates the parent folders, so a key can name folders that do not exist yet.
		Files.createDirectories(object(key).getParent());
		Files.writeString(object(key), text);
	}
}
