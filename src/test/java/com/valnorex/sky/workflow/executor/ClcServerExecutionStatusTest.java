/*
 * Checks, through its public methods, how ClcServerExecutionStatus takes progress updates and
 * error messages.
 */
package com.valnorex.sky.workflow.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClcServerExecutionStatusTest {

	@Test
	void progressOnlyGrowsUpTo100AndTheFirstErrorWins() {
		ClcServerExecutionStatus status = new ClcServerExecutionStatus();
		status.updateStatus("Mapping");
		status.updateProgress("40");
		// The lower value 10 and the text that is not a number leave the earlier 40 in place, as
		// the next assertion shows.
		status.updateProgress(10);
		status.updateProgress("not a number");
		assertEquals("Mapping (40%)", status.getStatus());
		status.updateProgress(130);
		// A progress of 130 is capped at 100.
		assertEquals(100, status.getProgress());
		status.updateError("first");
		status.updateError("second");
		// The second error does not replace the first.
		assertEquals("first", status.getStatus());
	}
}
