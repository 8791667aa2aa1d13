package com.valnorex.sky.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorkflowDefinitionFilesTest {

	@Test
	void readsJobDefinitionWithAndWithoutParameters() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		WorkflowExecutorJobDefinition full = mapper.readValue("{\"workflowUrl\":\"s3://b/w.cpw\",\"parameters\":{\"reads\":[\"s3://b/r1\",\"s3://b/r2\"]},"
				+ "\"destinationUrl\":\"s3://b/out/\",\"deleteFolders\":[\"tmp\"],\"jobName\":\"run\"}", WorkflowExecutorJobDefinition.class);
		assertEquals("s3://b/w.cpw", full.getWorkflowUrl());
		assertEquals(List.of("s3://b/r1", "s3://b/r2"), full.getParameters().get().get("reads"));
		assertEquals("s3://b/out/", full.getDestinationUrl());
		assertEquals(List.of("tmp"), full.getDeleteFolders());
		assertEquals("run", full.getJobName());

		WorkflowExecutorJobDefinition bare = mapper.readValue("{\"workflowUrl\":\"s3://b/w.cpw\",\"destinationUrl\":\"s3://b/out/\"}", WorkflowExecutorJobDefinition.class);
		assertFalse(bare.getParameters().isPresent());
	}

	@Test
	void loadsWorkflowDescriptionAndRejectsInvalidOnes() throws Exception {
		WorkflowDescription description = load("<WorkflowDescription><inputs><input name=\"reads\" type=\"ValueTypeClcUrlFile\"/></inputs>"
				+ "<parameters><parameter name=\"minLength\" type=\"ValueTypeInteger\"/></parameters></WorkflowDescription>");
		assertEquals("reads", description.getInputs().getInput().get(0).getName());
		assertEquals("ValueTypeClcUrlFile", description.getInputs().getInput().get(0).getType());
		assertEquals("ValueTypeInteger", description.getParameters().getParameter().get(0).getType());

		for (String invalid : new String[] { "<WorkflowDescription><inputs>", "<Other/>", "<WorkflowDescription><inputs><input name=\"x\"/></inputs></WorkflowDescription>" }) {
			assertThrows(WorkflowDescriptionFileHelper.InvalidWorkflowDescriptionException.class, () -> load(invalid), invalid);
		}
	}

	private static WorkflowDescription load(String xml) throws Exception {
		return WorkflowDescriptionFileHelper.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
