/*
 * Reads a process's output line by line, copies each line to the job log between start and end
 * markers, and routes it to a CltOutputHandler. Lines of the form key:value are passed on as a
 * trimmed key and value. Runs of other lines are buffered and delivered as one free-text block
 * just before the next key-value line or at the end of input, which keeps the output order.
 */
package com.valnorex.sky.workflow.executor.clt;

import com.valnorex.sky.workflow.executor.joblog.JobLogWriter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LineGobbler implements Runnable {

	/**
	 * The key may contain only letters and digits, so "Message: ProcessStatus [...]" matches with
	 * key "Message". "Some text: x" has a space before the colon and stays free text.
	 */
	static Pattern regexPatternKeyValueLine = Pattern.compile("([a-zA-Z0-9]+):(.*)");
	private final CltOutputHandler outputHandler;
	private final InputStream is;

	public LineGobbler(InputStream is, CltOutputHandler outputHandler) {
		this.is = is;
		this.outputHandler = outputHandler;
	}

	@Override
	public void run() {
		try {
			JobLogWriter jobLogger = JobLogWriter.getInstance();
			StringBuilder freeTextLines = new StringBuilder();
			// ISO-8859-1 maps every byte to a character, so no input byte causes a decoding error.
			BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.forName("ISO-8859-1")));
			jobLogger.log("########## EXECUTION START ##########");
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				jobLogger.log(line);
				Matcher m = regexPatternKeyValueLine.matcher(line);
				if (m.matches()) {
					if(freeTextLines.length() > 0) {
						outputHandler.handleFreeText(freeTextLines.toString());
						freeTextLines.setLength(0);
					}
					String key = m.group(1).trim();
					String value = m.group(2).trim();
					outputHandler.handleKeyValue(key, value);
				} else {
					freeTextLines.append(line);
					freeTextLines.append('\n');
				}
			}
			if(freeTextLines.length() > 0) {
				outputHandler.handleFreeText(freeTextLines.toString());
			}
			jobLogger.log("########### EXECUTION END ###########");
		}
		catch (Exception e) {
			// Any failure, including one thrown by the handler's own callbacks, goes to
			// handleException, and the end marker is then not logged.
			outputHandler.handleException(e);
		}
	}
}
