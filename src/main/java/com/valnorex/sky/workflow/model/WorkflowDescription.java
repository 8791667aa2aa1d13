package com.valnorex.sky.workflow.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The inputs and parameters that a workflow declares in its WorkflowDescription.xml, each with a
 * name and a value type.
 */
public class WorkflowDescription {

	@JacksonXmlProperty(localName = "inputs")
	private Inputs inputs = new Inputs();

	@JacksonXmlProperty(localName = "parameters")
	private Parameters parameters = new Parameters();

	public Inputs getInputs() {
		return inputs;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public static class Inputs {
		@JacksonXmlElementWrapper(useWrapping = false)
		@JacksonXmlProperty(localName = "input")
		private List<Element> input = new ArrayList<>();

		public List<Element> getInput() {
			return input;
		}
	}

	public static class Parameters {
		@JacksonXmlElementWrapper(useWrapping = false)
		@JacksonXmlProperty(localName = "parameter")
		private List<Element> parameter = new ArrayList<>();

		public List<Element> getParameter() {
			return parameter;
		}
	}

	public static class Element {
		@JacksonXmlProperty(isAttribute = true)
		private String name;

		@JacksonXmlProperty(isAttribute = true)
		private String type;

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
	}
}
