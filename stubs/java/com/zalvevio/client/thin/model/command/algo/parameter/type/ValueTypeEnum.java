/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a workflow parameter's value type, named in WorkflowDescription.xml.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeEnum {
}
