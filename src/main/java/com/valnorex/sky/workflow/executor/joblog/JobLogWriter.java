/*
 * Keeps one process-wide job log: a single shared instance writes timestamped lines to a temporary
 * UTF-8 file and also sends each message to the SLF4J logger. The file opens lazily on the first
 * log call, or explicitly through reset, which swaps in a fresh temp file. getLogPath reports the
 * current file. All three public methods synchronize on the instance, so the file and writer
 * fields change together.
 */
package com.valnorex.sky.workflow.executor.joblog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobLogWriter {
  private static final Logger LOGGER = LoggerFactory.getLogger(JobLogWriter.class);
  private static final JobLogWriter INSTANCE = new JobLogWriter();
  public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
  private File jobLogFile = null;
  private OutputStreamWriter writer = null;

  private JobLogWriter() {}

  public static JobLogWriter getInstance() {
    return INSTANCE;
  }

  /**
   * Closes the current log file and starts a new temporary one on every call, and later lines go
   * there. The files are removed when the JVM exits normally.
   */
  public synchronized void reset() {
    try {
      if (writer != null) {
        writer.close();
      }
      jobLogFile = File.createTempFile("gce", ".log");
      jobLogFile.deleteOnExit();
      writer = new OutputStreamWriter(new FileOutputStream(jobLogFile), "UTF-8");
      LOGGER.info("Opening new job log " + getLogPath());
    } catch (IOException e) {
      // The IOException is rethrown unchecked, so log can call reset without declaring a throws
      // clause.
      throw new IllegalStateException("Failed to reset job logger", e);
    }
  }

  public synchronized void log(String message) {
    if (writer == null) {
      reset();
    }
    LOGGER.info(message);
    try {
      // Each line of a multi-line message gets its own timestamp; trim drops outer whitespace
      // first, so "a\nb\n" gives two entries, while an empty message still writes one entry with
      // empty text.
      for (String m : message.trim().split("\n")) {
        String formattedDate =
            new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.US).format(new Date());
        writer.write(MessageFormat.format("{0}  {1}\n", formattedDate, m));
        // Flushing after every line keeps the file on disk current while the job is still running.
        writer.flush();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Failed to write to job logger at " + jobLogFile, e);
    }
  }

  public synchronized Path getLogPath() {
    if (jobLogFile == null) {
      // Null until the first reset or log call has created a file.
      return null;
    }
    return jobLogFile.toPath();
  }
}
