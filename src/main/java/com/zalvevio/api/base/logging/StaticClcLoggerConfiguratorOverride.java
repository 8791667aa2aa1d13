package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Level;

/**
 * Overrides a logger configuration via the static {@link #configure} method.
 */
public class StaticClcLoggerConfiguratorOverride {
    /** Disables file logging and sets the console log level to ALL */
    public static void configure(LoggerConfiguration conf) {
        // Level.ALL prints every level on the console, TRACE included; no log files are written.
        conf.setFileLoggingEnabled(false);
        conf.setConsoleLogLevel(Level.ALL);
    }
}
