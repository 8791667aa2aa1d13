/*
 * Parses a WorkflowDescription.xml stream into a WorkflowDescription with the JDK DOM parser. load
 * reads the whole document, checks the root tag, then hands the root to elements once for input
 * tags and once for parameter tags, each giving a list of name and type pairs. Every failure,
 * whether from the parser, the stream or a missing attribute, reaches the caller as the checked
 * InvalidWorkflowDescriptionException, so callers deal with one exception type.
 */
package com.valnorex.sky.workflow;

import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a workflow's WorkflowDescription.xml:
 * {@code <WorkflowDescription><inputs><input name="reads" type="ValueTypeClcUrlFile"/></inputs>
 * <parameters><parameter name="minLength" type="ValueTypeInteger"/></parameters></WorkflowDescription>}
 */
public final class WorkflowDescriptionFileHelper {

	private WorkflowDescriptionFileHelper() {
	}

	public static WorkflowDescription load(InputStream in) throws InvalidWorkflowDescriptionException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Parser set-up errors, malformed XML and read errors are all wrapped here, and the
			// parser's own message is kept in the text.
			throw new InvalidWorkflowDescriptionException("Invalid workflow description: " + e.getMessage(), e);
		}
		// A well-formed document with another root, such as <Other/>, is refused here instead of
		// giving an empty description.
		if (!root.getTagName().equals("WorkflowDescription")) {
			throw new InvalidWorkflowDescriptionException("Not a workflow description: " + root.getTagName(), null);
		}
		return new WorkflowDescription(elements(root, "input"), elements(root, "parameter"));
	}

	private static List<WorkflowDescription.Element> elements(Element root, String tagName) throws InvalidWorkflowDescriptionException {
		List<WorkflowDescription.Element> elements = new ArrayList<>();
		// getElementsByTagName searches every descendant in document order, not only direct
		// children, so a tag with no matches gives an empty list.
		NodeList nodes = root.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			// getAttribute returns an empty string for a missing attribute, so hasAttribute is
			// what tells a missing name or type apart.
			if (!element.hasAttribute("name") || !element.hasAttribute("type")) {
				throw new InvalidWorkflowDescriptionException("Each " + tagName + " needs a name and a type", null);
			}
			elements.add(new WorkflowDescription.Element(element.getAttribute("name"), element.getAttribute("type")));
		}
		return elements;
	}

	public static class InvalidWorkflowDescriptionException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidWorkflowDescriptionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
