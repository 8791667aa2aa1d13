/*
 * Builds a JobOutputManager from a JobResourceOutput and a job definition, then checks its
 * decisions. It tests whether missing job outputs fail the job under each FailureStrategy. It also
 * tests how local files under /out are classed as temporary outputs or outputs to delete, and how
 * they map to a temporary S3 URL.
 */
package com.valnorex.sky.workflow.executor.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.workflow.api.WorkflowExecutorJobDefinition;
import com.valnorex.sky.workflow.executor.jobclient.FailureStrategy;
import com.valnorex.sky.workflow.executor.jobclient.JobResource;
import com.valnorex.sky.workflow.executor.jobclient.JobResourceOutput;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JobOutputManagerTest {

	private static final Path OUT = Paths.get("/out");

	@Test
	void failureStrategiesDecideOnMissingJobOutputs() {
		// found resolves one URL and has no errors. missing resolves nothing and carries one error
		// message.
		ReplaceJobOutputReferencesResult found = new ReplaceJobOutputReferencesResult(List.of("s3://b/t/f"), true, List.of());
		ReplaceJobOutputReferencesResult missing = new ReplaceJobOutputReferencesResult(List.of(), true, List.of("none found"));
		Map<String, ReplaceJobOutputReferencesResult> oneMissing = Map.of("a", found, "b", missing);

		// FAIL_FAST fails when any single entry is missing. AT_LEAST_ONE_SUCCESS fails only when
		// no entry has a result, as the next two checks show.
		assertTrue(manager(FailureStrategy.FAIL_FAST, null).failOnMissingInput(oneMissing));
		assertFalse(manager(FailureStrategy.AT_LEAST_ONE_SUCCESS, null).failOnMissingInput(oneMissing));
		assertTrue(manager(FailureStrategy.AT_LEAST_ONE_SUCCESS, null).failOnMissingInput(Map.of("b", missing)));
		// without a strategy the job output is taken as AT_LEAST_ONE_SUCCESS
		assertFalse(manager(null, null).failOnMissingInput(oneMissing));
	}

	@Test
	void tempOutputsMatchByPrefixDeleteFoldersExactlyAndTempUrlKeepsTheLayout() {
		// With batch id "batch-1" and required temp folder "res", a file at any depth under
		// /out/res is temp output. A file under another folder is not. Without a batch id, no file
		// is.
		JobOutputManager manager = manager(FailureStrategy.FAIL_FAST, "batch-1");
		FileTransferDescription nested = file("/out/res/sub/r.txt");
		assertTrue(manager.isTempOutput(OUT, nested));
		assertFalse(manager.isTempOutput(OUT, file("/out/other/r.txt")));
		assertFalse(manager(FailureStrategy.FAIL_FAST, null).isTempOutput(OUT, nested));

		// The definition lists "/scratch" for deletion. Only files directly inside it match, so
		// scratch/x/a.txt is kept.
		assertTrue(manager.outputMustBeDeleted(OUT, file("/out/scratch/a.txt")));
		assertFalse(manager.outputMustBeDeleted(OUT, file("/out/scratch/x/a.txt")));

		assertEquals("s3://tmp/batches/batch-1/res/sub/r.txt", manager.createTempS3UrlForFile(OUT, nested).toString());
	}

	private static FileTransferDescription file(String localPath) {
		return new FileTransferDescription(localPath, CloudDataPointerFactory.parse("s3://b/out" + localPath));
	}

	private static JobOutputManager manager(FailureStrategy strategy, String batchJobId) {
		JobResourceOutput output = new JobResourceOutput();
		output.setBatchJobId(batchJobId);
		output.setTempS3Url("s3://tmp/batches");
		output.setRequiredTempOutputFolders(List.of("res"));
		output.setFailureStrategy(strategy);
		JobResource job = new JobResource("job-1", "s3://b/job.json", "tag", output, "root");
		return new JobOutputManager(job, null, new WorkflowExecutorJobDefinition("s3://b/w.cpw", null, "s3://b/out/", List.of("/scratch"), null));
	}
}
