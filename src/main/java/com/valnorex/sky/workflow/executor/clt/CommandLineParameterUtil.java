package com.valnorex.sky.workflow.executor.clt;

public final class CommandLineParameterUtil {

    private CommandLineParameterUtil() {
    }

    private static final String ELEMENT_PREFIX = "element:///";

    public static String encodeIndex(int index) {
        return ELEMENT_PREFIX + index;
    }

    /**
     * Expects input that passes isElementReference; a non-numeric suffix makes parseInt throw
     * NumberFormatException.
     */
    public static int decodeIndex(String uri) {
        return Integer.parseInt(uri.substring(ELEMENT_PREFIX.length()));
    }

    public static boolean isElementReference(String s) {
        return s.startsWith(ELEMENT_PREFIX);
    }
}
