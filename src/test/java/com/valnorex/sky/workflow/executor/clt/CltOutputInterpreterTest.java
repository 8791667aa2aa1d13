/*
 * Feeds a canned tool transcript through LineGobbler into a CltOutputInterpreter and checks the
 * exact sequence of CltJobStatus values it passes to its consumer. Status lines set the
 * description and progress. Plain lines become free text. "Error:" lines replace the description.
 */
package com.valnorex.sky.workflow.executor.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CltOutputInterpreterTest {

	@Test
	void outputLinesBecomeStatusProgressFreeTextAndErrors() {
		List<CltJobStatus> statuses = new ArrayList<>();
		// The expected list opens with an "Executing (0%)" status that no input line produces. The
		// two plain lines reach the consumer together in one status, and its free text keeps each
		// line's newline.
		String output = "Message: ProcessStatus [status=Copying, progress=40]\n"
				+ "reads = clc://gx:7777/S3/reads\n"
				+ "two lines\n"
				+ "Message: ProcessStatus [status=Copying, progress=30]\n"
				+ "Destination: clc://gx:7777/output/1\n"
				+ "Error: java.io.IOException: disk full\n"
				+ "Error: a later error\n";
		// run() is called directly on this thread, so every status has been added to the list
		// before assertEquals reads it.
		new LineGobbler(new ByteArrayInputStream(output.getBytes(StandardCharsets.ISO_8859_1)), new CltOutputInterpreter(statuses::add)).run();

		assertEquals(List.of(new CltJobStatus("Executing (0%)", 0),
				new CltJobStatus("Copying (40%)", 40),
				new CltJobStatus("Copying (40%)", 40, "reads = clc://gx:7777/S3/reads\ntwo lines\n"),
				// progress never goes back
				new CltJobStatus("Copying (40%)", 40),
				// a key that is only logged
				new CltJobStatus("Copying (40%)", 40),
				// only the exception's message is kept, and the first error stays
				new CltJobStatus("disk full", 40),
				new CltJobStatus("disk full", 40)), statuses);
	}
}
