/*
 * Checks that HelpParser.customText keeps only the workflow's own options from clcserver help
 * text, and returns null when the text has no options.
 */
package com.valnorex.sky.workflow.executor.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HelpParserTest {

	@Test
	void keepsTheWorkflowOptionsWithoutTheDestination() throws Exception {
		String help = "Usage: clcserver [options]\n"
				+ "-S <host>  Server\n"
				+ "-W <password>  Password\n"
				+ "    of the user\n"
				+ "-d, --destination <url>  Where results go\n"
				+ "    a server folder\n"
				+ "--reads <url>  Reads\n"
				+ "--min-length <int>  Minimum length\n";
		HelpParser parser = new HelpParser();
		// The server options -S and -W and the destination option -d are dropped together with
		// their indented continuation lines. The two remaining option lines come back, each ending
		// in a newline.
		assertEquals("--reads <url>  Reads\n--min-length <int>  Minimum length\n", parser.customText(help));
		assertNull(parser.customText("no options here"));
	}
}
