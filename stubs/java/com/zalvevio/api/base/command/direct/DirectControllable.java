/*
 * Stand-in for the Gx server client library (com.zalvevio.*): receives the status and progress of a command run in this process.
 */
package com.zalvevio.api.base.command.direct;

public interface DirectControllable {
	void onStatusDescription(String status);

	void onProgress(Integer progress);
}
