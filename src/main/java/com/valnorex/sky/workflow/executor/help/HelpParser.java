/*
 * Cuts a help text down to the option lines after the -W option block, then drops the -d, option;
 * it returns null for null, empty or nonmatching text.
 */
package com.valnorex.sky.workflow.executor.help;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Extracts the workflow specific part of the help text of executable workflows,
 * without the destination option
 *
 */
@Component
public class HelpParser {

	Pattern workflowSpecificPattern = Pattern.compile(".*\n-W [^\n]*\n( [^\n]*\n)*(-.*)", Pattern.DOTALL);

	Pattern destinationPattern = Pattern.compile("-d,[^\n]*\n( [^\n]*\n)*", Pattern.DOTALL);

	public String customText(String helpText) 
			throws HelpTextInvalidFormatException {
		String helpWithoutDestination = null;
		if (helpText != null && !helpText.isEmpty()) {
			Matcher m = workflowSpecificPattern.matcher(helpText);
			if (m.matches()) {
				String workflowSpecificHelp = m.group(2);
				// For example, group 2 "-d,--dest x\n  more\n-x foo\n" becomes "-x foo\n", and
				// only the first -d, block with its indented lines is removed.
				helpWithoutDestination = destinationPattern.matcher(workflowSpecificHelp).replaceFirst("");
			}
		}
		return helpWithoutDestination;
	}
}
