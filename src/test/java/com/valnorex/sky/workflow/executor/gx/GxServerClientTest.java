/*
 * Builds a LocalExecutionPackage on a temp folder laid out like the server's persistence model and
 * checks the argument list that generateCltParameters returns for one workflow run. S3 values that
 * have a matching DataURL are replaced by the server or file URL for that DataURL's kind. The
 * plain value "5" passes through as it is.
 */
package com.valnorex.sky.workflow.executor.gx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.LocalExecutionPackage;
import com.valnorex.sky.workflow.executor.clt.CltSession;
import com.valnorex.sky.workflow.executor.transfer.DataURL;
import com.valnorex.sky.workflow.executor.transfer.S3ClcPersistenceReference;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.clientserver.session.ServerSession;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxServerClientTest {

	@TempDir
	Path root;

	@Test
	void cltParametersRepeatNamesAndReplaceElementReferencesWithGxUrls() throws Exception {
		// These folders match the layout that GxPersistenceModelLocations is given below. The
		// sample file is created under input/S3/data, which is where the INPUT reference points.
		for (String folder : new String[] { "input/S3/data", "output", "import-export/S3-import", "import-export/S3-export" }) {
			Files.createDirectories(root.resolve(folder));
		}
		Files.createFile(root.resolve("input/S3/data/sample.clc"));
		// A system property is global to the JVM and stays set after this test ends.
		System.setProperty("clc.server.persistence.path", root.toString());
		ServerSession session = ConnectionFactory.createSession("gx-host", "7777", "root", "secret");
		GxServerClient client = new GxServerClient(() -> session, new GxPersistenceModelLocations(root.toString()), new CltSession("clcserver", "gx-host", "7777"), "root", "secret");

		Map<String, List<String>> parameters = new LinkedHashMap<>();
		parameters.put("reads", List.of("s3://b/data/r1.fastq", "s3://b/data/r2.fastq"));
		parameters.put("sample", List.of("s3://b/data/sample.clc"));
		parameters.put("minLength", List.of("5"));
		// Both reads are IMPORT, so they become clcfile URLs under the import folder. sample.clc
		// is INPUT, so it becomes a clc server URL without its .clc extension.
		List<DataURL> urls = List.of(url("r1.fastq", DataURL.Kind.IMPORT), url("r2.fastq", DataURL.Kind.IMPORT), url("sample.clc", DataURL.Kind.INPUT));
		WorkflowExecutorJobDefinition definition = new WorkflowExecutorJobDefinition("s3://b/w.cpw", parameters, "s3://b/out/", null, null);
		ServerCommandReference workflow = new ServerCommandReference("com.acme.count", "Count", new WorkflowCommandParameters());
		LocalExecutionPackage executionPackage = new LocalExecutionPackage(root, definition, urls, List.of(), workflow, null);

		// The expected list has a fixed prefix, then one flag per value: "--reads" appears twice,
		// once for each file. Flags follow the map's insertion order, which LinkedHashMap keeps.
		String imports = root.resolve("import-export/S3-import/data/").toString();
		assertEquals(List.of("-D", "true", "-A", "wf-com-acme-count", "-d", "clc://gx-host:7777/output/1",
				"--reads", "clcfile://" + imports + "/r1.fastq", "--reads", "clcfile://" + imports + "/r2.fastq",
				"--sample", "clc://gx-host:7777/S3/data/sample", "--minLength", "5"),
				client.generateCltParameters(executionPackage, definition.getParameters(), "clc://gx-host:7777/output/1"));
	}

	private static DataURL url(String fileName, DataURL.Kind kind) {
		return DataURL.fromReference(new S3ClcPersistenceReference("data/", fileName, "s3://b/data/" + fileName), kind);
	}
}
