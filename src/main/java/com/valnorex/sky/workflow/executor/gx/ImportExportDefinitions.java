/*
 * Holds fixed job directory path strings. The two composed paths end with a slash, e.g.
 * SKY_IMPORT_PATH is "/sky/jobtmp/import-export/S3-import/". The class cannot be instantiated.
 */
package com.valnorex.sky.workflow.executor.gx;

public final class ImportExportDefinitions {

    public static final String SKY_ROOT_PATH = "/sky/jobtmp";

    public static final String SKY_INPUT_DIR = "/input/S3";

    public static final String SKY_OUTPUT_DIR = "/output";

    public static final String SKY_IMPORT_DIR = "/import-export/S3-import";

    public static final String SKY_EXPORT_DIR = "/import-export/S3-export";

    public static final String SKY_IMPORT_PATH = SKY_ROOT_PATH + SKY_IMPORT_DIR + "/";

    public static final String SKY_EXPORT_PATH = SKY_ROOT_PATH + SKY_EXPORT_DIR + "/";

    private ImportExportDefinitions() {
    }
}
