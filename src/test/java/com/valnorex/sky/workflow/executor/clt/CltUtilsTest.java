/*
 * Checks how a workflow reference becomes a command option name and when a parameter value gets
 * quoted.
 */
package com.valnorex.sky.workflow.executor.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;

import org.junit.jupiter.api.Test;

class CltUtilsTest {

	@Test
	void commandNamesAndEscapedParameters() {
		// Id "com.acme.flow" with name "My Flow_2 " gives "wf-com-acme-my-flow_2". Dots and the
		// inner space become dashes, case is lowered, the trailing space leaves no dash, and the
		// id's last segment does not appear.
		assertEquals("wf-com-acme-my-flow_2", CltUtils.getCommandOptionName(new ServerCommandReference("com.acme.flow", "My Flow_2 ", new WorkflowCommandParameters())));
		assertEquals("plain", CltUtils.escapeParameter("plain"));
		// A value with a quote or a space is wrapped in double quotes, and its inner quote is
		// escaped with a backslash. A plain word comes back unchanged.
		assertEquals("\"a\\\"b c\"", CltUtils.escapeParameter("a\"b c"));
	}
}
