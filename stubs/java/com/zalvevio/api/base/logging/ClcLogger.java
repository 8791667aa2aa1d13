/*
 * Stand-in for the Gx server client library (com.zalvevio.*): sets up logging the library's way.
 */
package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import org.slf4j.LoggerFactory;

public final class ClcLogger {
	private static final String DEFAULT_LOG_FORMAT = "%d{HH:mm:ss.SSS} %-5level [%thread] %logger - %msg%n";
	private static final String LOG_FILE = "clc.log";

	private ClcLogger() {
	}

	/**
	 * Applies the library's logging configuration, as overridden by
	 * {@link StaticClcLoggerConfiguratorOverride}, to every logback logger: the root logger gets
	 * the library's appenders and console level instead of its own. Returns the log format.
	 */
	public static String getDefaultLogFormat() {
		LoggerConfiguration configuration = new LoggerConfiguration();
		StaticClcLoggerConfiguratorOverride.configure(configuration);

		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
		root.detachAndStopAllAppenders();
		ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
		root.addAppender(start(console, context));
		if (configuration.isFileLoggingEnabled()) {
			FileAppender<ILoggingEvent> file = new FileAppender<>();
			file.setFile(LOG_FILE);
			root.addAppender(start(file, context));
		}
		root.setLevel(configuration.getConsoleLogLevel());
		return DEFAULT_LOG_FORMAT;
	}

	private static OutputStreamAppender<ILoggingEvent> start(OutputStreamAppender<ILoggingEvent> appender, LoggerContext context) {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern(DEFAULT_LOG_FORMAT);
		encoder.start();
		appender.setContext(context);
		appender.setEncoder(encoder);
		appender.start();
		return appender;
	}
}
