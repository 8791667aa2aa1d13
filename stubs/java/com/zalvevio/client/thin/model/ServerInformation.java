/*
 * Stand-in for the Gx server client library (com.zalvevio.*): what the server tells of itself.
 */
package com.zalvevio.client.thin.model;

public class ServerInformation {

	/**
	 * The stand-in has no licence, so it always runs in limited mode.
	 */
	public boolean isLimitedMode() {
		return true;
	}
}
