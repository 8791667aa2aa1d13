/*
 * Runs CltSession against a small shell script in a temp folder and polls
 * determineCurrentJobStatus until the run leaves RUNNING. The checks show that the expected exit
 * code passed in, not zero, decides success. One session instance is started three times, and each
 * outcome is checked separately.
 */
package com.valnorex.sky.workflow.executor.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.workflow.executor.gx.GxJobStatus;
import com.valnorex.sky.workflow.executor.jobclient.JobUpdateType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CltSessionTest {

	@TempDir
	Path dir;

	@Test
	void exitCodesDecideTheJobStatus() throws Exception {
		// The script is not written yet when the first run starts, so starting the command fails.
		// The status is then FAILED, with the IOException in its description.
		Path command = dir.resolve("exit2");
		CltSession session = new CltSession(command.toString(), "gx", "7777");

		GxJobStatus status = finished(session, 0);
		assertEquals(JobUpdateType.FAILED, status.getUpdateType());
		assertTrue(status.getDescription().startsWith("Command failed: java.io.IOException"), status.getDescription());

		// a later run of the same session is judged by its own outcome; the password is one argument
		Files.writeString(command, "#!/bin/sh\necho 'Message: ProcessStatus [status=Working, progress=40]'\necho \"$*\"\nexit 2\n");
		// Without the owner's execute bit the shell could not start the file.
		Files.setPosixFilePermissions(command, PosixFilePermissions.fromString("rwx------"));
		status = finished(session, 2);
		assertEquals(JobUpdateType.COMPLETED, status.getUpdateType());
		assertEquals("Success", status.getDescription());
		assertEquals(40, status.getProgress());
		assertEquals("-S gx -P 7777 -U alice -W pass word -A wf\n", status.getFreeText());

		// Expecting 0 while the script exits with 2 makes the run FAILED. The description is then
		// the last status text, "Working (40%)", not an error message.
		status = finished(session, 0);
		assertEquals(JobUpdateType.FAILED, status.getUpdateType());
		assertEquals("Working (40%)", status.getDescription());
	}

	/**
	 * Starts one run and polls every 20 ms until the status is no longer RUNNING. There is no
	 * timeout, so a run that never ends hangs the test.
	 */
	private static GxJobStatus finished(CltSession session, int expectedExitCode) throws InterruptedException {
		session.execute("alice", "pass word", List.of("-A", "wf"));
		GxJobStatus status = session.determineCurrentJobStatus(expectedExitCode);
		while (status.getUpdateType() == JobUpdateType.RUNNING) {
			Thread.sleep(20);
			status = session.determineCurrentJobStatus(expectedExitCode);
		}
		return status;
	}
}
