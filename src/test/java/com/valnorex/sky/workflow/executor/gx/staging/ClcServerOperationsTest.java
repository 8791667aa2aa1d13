/*
 * Checks how ClcServerOperations turns DataURLs into ClcUrls for each kind against a temp
 * persistence layout. INPUT maps to a server path under S3. IMPORT and EXPORT map to clcfile paths
 * in the import-export folders. An absolute OUTPUT folder inside output maps to a server path. An
 * INPUT folder that starts with "/" is refused.
 */
package com.valnorex.sky.workflow.executor.gx.staging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valnorex.sky.workflow.executor.gx.GxPersistenceModelLocations;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.S3ClcPersistenceReference;
import com.zalvevio.api.base.util.clcurl.ClcUrl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClcServerOperationsTest {

	@TempDir
	Path root;

	@Test
	void createsGxUrlsPerKind() throws Exception {
		GxPersistenceModelLocations locations = locations();
		// The EXPORT reference has an empty file name, so it names the folder itself. The OUTPUT
		// reference is an absolute folder under root/output, and only its part below root appears
		// in the URL.
		List<DataURL> urls = List.of(url("dir/", "sample.fastq.gz", DataURL.Kind.INPUT), url("dir/", "reads.fastq", DataURL.Kind.IMPORT),
				url("reports/", "", DataURL.Kind.EXPORT), url(root.resolve("output/1700").toString(), "", DataURL.Kind.OUTPUT));

		List<String> clcUrls = ClcServerOperations.createClcUrlNameBasedFromDataURLs(urls, locations, "gx", 7777).stream()
				.map(ClcUrl::asString).collect(Collectors.toList());

		// "sample.fastq.gz" loses its last extension, "reads.fastq" keeps its full name, and
		// "reports/" loses its trailing slash.
		assertEquals(List.of("clc://gx:7777/S3/dir/sample.fastq", "clcfile://" + root.resolve("import-export/S3-import/dir/reads.fastq"),
				"clcfile://" + root.resolve("import-export/S3-export/reports"), "clc://gx:7777/output/1700"), clcUrls);
	}

	/**
	 * An INPUT folder starting with "/" raises MalformedParametersException instead of being
	 * resolved.
	 */
	@Test
	void refusesAnAbsoluteInputPath() throws Exception {
		GxPersistenceModelLocations locations = locations();
		assertThrows(MalformedParametersException.class, () -> ClcServerOperations
				.createClcUrlNameBasedFromDataURLs(List.of(url("/abs/", "r.fastq", DataURL.Kind.INPUT)), locations, "gx", 7777));
	}

	/**
	 * Creates the four folders of the layout before GxPersistenceModelLocations is built on root.
	 */
	private GxPersistenceModelLocations locations() throws Exception {
		for (String folder : new String[] { "input/S3", "output", "import-export/S3-import", "import-export/S3-export" }) {
			Files.createDirectories(root.resolve(folder));
		}
		return new GxPersistenceModelLocations(root.toString());
	}

	private static DataURL url(String folder, String fileName, DataURL.Kind kind) {
		return DataURL.fromReference(new S3ClcPersistenceReference(folder, fileName, "s3://b/" + fileName), kind);
	}
}
