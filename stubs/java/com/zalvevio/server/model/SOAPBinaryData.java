/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a file sent to the server.
 */
package com.zalvevio.server.model;

import javax.activation.DataHandler;

public class SOAPBinaryData {
	public DataHandler dataHandler;
	private String dataName;

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
}
