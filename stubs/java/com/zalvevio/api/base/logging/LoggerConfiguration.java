/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the library's logging configuration.
 */
package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Level;

public class LoggerConfiguration {
	private boolean fileLoggingEnabled = true;
	private Level consoleLogLevel = Level.INFO;

	public void setFileLoggingEnabled(boolean fileLoggingEnabled) {
		this.fileLoggingEnabled = fileLoggingEnabled;
	}

	public boolean isFileLoggingEnabled() {
		return fileLoggingEnabled;
	}

	public void setConsoleLogLevel(Level consoleLogLevel) {
		this.consoleLogLevel = consoleLogLevel;
	}

	public Level getConsoleLogLevel() {
		return consoleLogLevel;
	}
}
