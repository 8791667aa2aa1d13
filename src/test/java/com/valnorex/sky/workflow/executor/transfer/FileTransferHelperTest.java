package com.valnorex.sky.workflow.executor.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FileTransferHelperTest {

	@Test
	void outputFilesKeepTheirFoldersBelowTheBaseUrl() throws Exception {
		List<FileTransferDescription> descriptions = FileTransferHelper.generateTransferDescriptionsForOutput(CloudDataPointerFactory.parse("s3://b/run-1/"),
				List.of(Paths.get("/out/r.txt"), Paths.get("/out/x/y/r2.txt")), Paths.get("/out"));

		assertEquals(List.of("s3://b/run-1/r.txt", "s3://b/run-1/x/y/r2.txt"),
				descriptions.stream().map(d -> d.remotePath.toString()).collect(Collectors.toList()));
		assertEquals("/out/x/y/r2.txt", descriptions.get(1).localPath);
	}
}
