/*
 * Builds command-line option names for workflow commands and quotes parameter values.
 * getCommandOptionName joins the plugin's organization and the command name with a dot.
 * formatNameForCommandLine then turns each character other than a letter, digit or underscore into
 * a hyphen and lowercases the result, and the "wf-" prefix is added last.
 */
package com.valnorex.sky.workflow.executor.clt;

import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CltUtils {

    private CltUtils() {
    }

    private static final String WORKFLOW_COMMAND_OPTION_NAME_PREPEND = "wf-";

    /**
     * Example: organization "Org" and name "Trim Reads" give "Org.Trim Reads", which is formatted
     * to "org-trim-reads" and returned as "wf-org-trim-reads".
     */
    public static String getCommandOptionName(ServerCommandReference workflowCmdRef) {
        return WORKFLOW_COMMAND_OPTION_NAME_PREPEND + formatNameForCommandLine(WorkflowIdClassification.getOrganizationFromPluginId(workflowCmdRef.getId(), workflowCmdRef.getName()) + "." + workflowCmdRef.getName());
    }

    /**
     * Quotes only when the value contains a space or a double quote; other whitespace such as tabs
     * is returned unchanged. Example: say "hi" becomes "say \"hi\"".
     */
    public static String escapeParameter(String input) {
        if (!input.contains(" ") && !input.contains("\"")) {
            return input;
        }
        final Pattern p = Pattern.compile(Pattern.quote("\""));
        final Matcher m = p.matcher(input);
        final String r = m.replaceAll("\\\\\"");
        return "\"" + r + "\"";
    }

    private static String formatNameForCommandLine(String name) {
        final String source = name.trim();
        final StringBuilder destination = new StringBuilder();
        // Each replaced character becomes its own hyphen, so "a  b" gives "a--b". isLetterOrDigit
        // also accepts non-ASCII letters.
        for (int i = 0; i < source.length(); i++) {
            final char ch = source.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                destination.append(ch);
            } else if (ch == '_') {
                destination.append(ch);
            } else {
                destination.append("-");
            }
        }
        return destination.toString().toLowerCase();
    }
}
