/*
 * Models the inputs and parameters a workflow declares. Each list sits in its own Inputs or
 * Parameters holder, so callers read getInputs().getInput() and getParameters().getParameter().
 * The lists are kept as passed, in their order and without copies, and each Element holds one name
 * and value-type pair.
 */
package com.valnorex.sky.workflow.model;

import java.util.List;

/**
 * The inputs and parameters that a workflow declares in its WorkflowDescription.xml, each with a
 * name and a value type.
 */
public class WorkflowDescription {

	private final Inputs inputs;
	private final Parameters parameters;

	/**
	 * The holders' constructors are package-private, so outside code gets them only through this
	 * constructor.
	 */
	public WorkflowDescription(List<Element> inputs, List<Element> parameters) {
		this.inputs = new Inputs(inputs);
		this.parameters = new Parameters(parameters);
	}

	public Inputs getInputs() {
		return inputs;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public static class Inputs {
		private final List<Element> input;

		Inputs(List<Element> input) {
			this.input = input;
		}

		public List<Element> getInput() {
			return input;
		}
	}

	public static class Parameters {
		private final List<Element> parameter;

		Parameters(List<Element> parameter) {
			this.parameter = parameter;
		}

		public List<Element> getParameter() {
			return parameter;
		}
	}

	public static class Element {
		private final String name;
		private final String type;

		public Element(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
	}
}
