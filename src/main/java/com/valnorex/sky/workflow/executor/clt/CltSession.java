/*
 * Runs the clcserver command-line tool as a child process on a background thread and exposes its
 * progress for polling. execute resets the shared state and starts a thread that builds the
 * command line and starts the process. That thread streams the merged output through LineGobbler
 * and CltOutputInterpreter, whose listener writes description, progress and accumulated free text
 * into volatile fields. determineCurrentJobStatus combines those fields with the thread's
 * liveness, recorded exception and exit code to report RUNNING, FAILED or COMPLETED. execute must
 * run before determineCurrentJobStatus, which reads the thread that execute creates.
 */
package com.valnorex.sky.workflow.executor.clt;

import com.valnorex.sky.workflow.executor.gx.GxJobStatus;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CltSession {

	private static final Logger LOGGER = LoggerFactory.getLogger(CltSession.class);

	public static final String CLT_SESSION_ID = "CLT_SESSION_ID";
	private final String gxHost;
	private final String gxPort;
	/**
	 * Set through setParameters by execute and appended after the connection arguments; it is null
	 * until then.
	 */
	private List<String> parameters;
	private final String command;
	private Thread thread;
	// Written by the command's thread and read by the thread that polls the status.
	private volatile Exception exception;
	private volatile Integer exitCode;
	private volatile String description;
	private volatile int progress;
	/**
	 * A StringBuffer, whose methods are synchronized, because the command's thread appends to it
	 * while the polling thread reads it.
	 */
	private volatile StringBuffer freeTextBuilder;

	@Autowired
	public CltSession(@Value("${clc.clt.command:}") String command,
					  @Value("${clc.server.host}") String gxHost,
					  @Value("${clc.server.port}") String gxPort) {
		this.description = "Starting Gx job";
		this.progress = 0;
		this.freeTextBuilder = new StringBuffer();
		// An empty clc.clt.command property, which is the default, falls back to searching fixed
		// install locations.
		if (command != null && !command.isEmpty()) {
			this.command = command;
		} else {
			this.command = findClcserverCommand();
		}
		this.gxHost = gxHost;
		this.gxPort = gxPort;
	}

	/**
	 * Checks each directory in the listed order and, within each, the names clcserver,
	 * clcserver.bat and clcserver.exe, returning the absolute path of the first file that exists.
	 * If none exists, the bare name "clcserver" is returned for ProcessBuilder to resolve through
	 * the PATH.
	 */
	public static String findClcserverCommand() {
		List<String> path = Arrays.asList("/sky/clt", "/usr/local/bin", "/usr/bin", "/Applications/clcservercmdline", "/opt/clcservercmdline", "C:\\Program Files\\clcservercmdline", "c:\\Program Files (x86)\\clcservercmdline");
		for (String p: path) {
			Path dir = new File(p).toPath();
			for (String cmdName: Arrays.asList("clcserver", "clcserver.bat", "clcserver.exe")) {
				Path cmd = dir.resolve(cmdName);
				if (Files.exists(cmd)) {
					return cmd.toFile().getAbsolutePath();
				}
			}
		}
		return "clcserver";
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public int runCommand(String userId, String password) throws IOException {
		Consumer<InputStream> sink = inputStream -> {
			// Replaces the buffer at the start of each run so free text never mixes with an
			// earlier run's output. The listener appends only free text, since status-only
			// snapshots carry an empty string.
			freeTextBuilder = new StringBuffer();
			CltOutputInterpreter outputHandler = new CltOutputInterpreter(status ->
			{
				description = status.getStatus();
				progress = status.getProgress();
				freeTextBuilder.append(status.getFreeText());
			});
			LineGobbler lg = new LineGobbler(inputStream, outputHandler);
			// Runs on the calling thread and reads until the process closes its output.
			lg.run();
		};
		return runCommand(userId, password, sink);
	}

	public List<String> getCommandLine(String userId, String password)
	{
		// The password must directly follow "-W" because startProcess masks the entry after "-W"
		// in the log. ProcessBuilder starts no shell, so it is passed as it is. setParameters must
		// run first.
		List<String> commandLinePrefix = Arrays.asList(getCommand(), "-S", gxHost, "-P", gxPort, "-U", userId, "-W", password);
		List<String> commandLine = new ArrayList<>();
		commandLine.addAll(commandLinePrefix);
		commandLine.addAll(parameters);
		return commandLine;
	}
	
	public int runCommand(String userId, String password, Consumer<InputStream> sink) throws IOException
	{
		List<String> commandLine = getCommandLine(userId, password);
		Process process = startProcess(commandLine);
		InputStream inputStream = process.getInputStream();
		try
		{
			// The sink reads the output to its end before waitFor, which keeps the child from
			// blocking on a full output pipe.
			sink.accept(inputStream);
			try
			{
				return process.waitFor();
			}
			catch (InterruptedException e)
			{
				// determineCurrentJobStatus then counts -1 as a failure, unless -1 equals the
				// expected exit code.
				description = "Interrupted: " + e;
				return -1;
			}
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
				LOGGER.error("close process output", e);
			}
		}
	}

	protected Process startProcess(List<String> commandLine) throws IOException {
		// mask the password that follows "-W" before logging
		List<String> loggedCommandLine = new ArrayList<>(commandLine);
		// indexOf returns -1 when "-W" is absent, which gives index 0, and the check skips that
		// case. A trailing "-W" with nothing after it is skipped too.
		int passwordIndex = loggedCommandLine.indexOf("-W") + 1;
		if (passwordIndex > 0 && passwordIndex < loggedCommandLine.size()) {
			loggedCommandLine.set(passwordIndex, "****");
		}
		LOGGER.debug("Starting process: " + loggedCommandLine.stream().collect(Collectors.joining("' '", "'", "'")));
		ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
		// Merges standard error into standard output so that a single stream, read by the sink,
		// carries all messages.
		processBuilder.redirectErrorStream(true);
		processBuilder.environment().put("TERM", "dumb");
		return processBuilder.start();
	}

	public String getCommand()
	{
		return command;
	}
	
	public void execute(String userId, String password, List<String> parameters) {
		setParameters(parameters);
		// Clears the free text, failure, exit code and status left from the previous run before the
		// new thread starts.
		freeTextBuilder.setLength(0);
		exception = null;
		exitCode = null;
		description = "Starting Gx job";
		progress = 0;
		thread = new Thread(() ->
		{
			try {
				exitCode = runCommand(userId, password);
			}
			catch (Exception e) {
				// Failures from starting the process or parsing its output, including
				// GxServerException, land here, and exitCode stays null.
				LOGGER.error("command " + parameters + " failed: ", e);
				exception = e;
				description = "Command failed: " + e;
			}
		});
		thread.start();
	}

	public String getId() {
		return CLT_SESSION_ID;
	}

	public GxJobStatus determineCurrentJobStatus(int expectedExitCode) {
		// The checks run in order: liveness, then a recorded exception, then the exit code. If the
		// thread ended with neither an exception nor an exit code, the result is FAILED with "No
		// exit value".
		boolean alive = thread.isAlive();
		String freeText = freeTextBuilder.toString();
		if (alive) {
			return GxJobStatus.ofFreeText(JobUpdateType.RUNNING, this.description, getId(), freeText, progress);
		}
		if (exception != null) {
			return GxJobStatus.ofFreeText(JobUpdateType.FAILED, this.description, getId(), freeText, progress);
		}
		if (exitCode != null) {
			// Exit code 0 always succeeds; any other code succeeds only if it equals
			// expectedExitCode. Example: with an expected code of 2, exit codes 0 and 2 complete
			// and 1 fails.
			if (exitCode != expectedExitCode && exitCode !=0) {
				return GxJobStatus.ofFreeText(JobUpdateType.FAILED, this.description, getId(), freeText, progress);
			} else {
				return GxJobStatus.ofFreeText(JobUpdateType.COMPLETED, "Success", getId(), freeText, progress);
			}
		}
		return GxJobStatus.ofFreeText(JobUpdateType.FAILED, "No exit value", getId(), freeText, progress);
	}

	public int getProgress() {
		return progress;
	}
}
