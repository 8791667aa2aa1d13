/*
 * Feeds XML text to WorkflowDescriptionFileHelper.load and checks the parsed names and types as
 * well as three descriptions it refuses.
 */
package com.valnorex.sky.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WorkflowDefinitionFilesTest {

	@Test
	void loadsWorkflowDescriptionAndRejectsInvalidOnes() throws Exception {
		WorkflowDescription description = load("<WorkflowDescription><inputs><input name=\"reads\" type=\"ValueTypeClcUrlFile\"/></inputs>"
				+ "<parameters><parameter name=\"minLength\" type=\"ValueTypeInteger\"/></parameters></WorkflowDescription>");
		assertEquals("reads", description.getInputs().getInput().get(0).getName());
		assertEquals("ValueTypeClcUrlFile", description.getInputs().getInput().get(0).getType());
		assertEquals("ValueTypeInteger", description.getParameters().getParameter().get(0).getType());

		// The first text is cut off and fails in the parser, the second has another root tag, and
		// the third has an input without a type attribute.
		for (String invalid : new String[] { "<WorkflowDescription><inputs>", "<Other/>", "<WorkflowDescription><inputs><input name=\"x\"/></inputs></WorkflowDescription>" }) {
			assertThrows(WorkflowDescriptionFileHelper.InvalidWorkflowDescriptionException.class, () -> load(invalid), invalid);
		}
	}

	/**
	 * The text is encoded as UTF-8 bytes because load reads from a stream.
	 */
	private static WorkflowDescription load(String xml) throws Exception {
		return WorkflowDescriptionFileHelper.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
