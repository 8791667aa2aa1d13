/*
 * Tests how UrlParameterHelper.extractUrlsFromParameters turns a map from parameter names to value
 * lists into DataURL entries. When a WorkflowDescription is given, each parameter's declared type
 * decides whether its values count as URLs and with which kind. Without a description, the
 * validator picks out URL values, and the shape of each value gives the kind. Unknown parameters,
 * unknown types and malformed URLs are expected to raise WorkflowTaskUserException.
 */
package com.valnorex.sky.workflow.executor.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnorex.sky.workflow.executor.WorkflowTaskUserException;
import com.valnorex.sky.workflow.model.WorkflowDescription;
import com.valnorex.sky.workflow.model.WorkflowDescription.Element;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UrlParameterHelperTest {

	/**
	 * The tests expect elements of the first list to become imports or inputs according to their
	 * type, and elements of the second list to become exports. The integer type of minLength makes
	 * its values be skipped, and the type of odd is one the helper does not accept.
	 */
	private static final WorkflowDescription DESCRIPTION = new WorkflowDescription(
			List.of(new Element("reads", "ValueTypeClcUrlFile"), new Element("sample", "ValueTypeClcUrlObject")),
			List.of(new Element("report", "ValueTypeClcUrlFile"), new Element("minLength", "ValueTypeInteger"), new Element("odd", "ValueTypeColor")));

	@Test
	void kindsComeFromTheDeclaredTypes() {
		// A LinkedHashMap keeps insertion order, so the expected kinds can be listed in parameter
		// order.
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		parameters.put("reads", List.of("s3://b/data/r.fastq"));
		parameters.put("sample", List.of("s3://b/data/s.fastq"));
		parameters.put("report", List.of("https://h/reports/"));
		// The value looks like an S3 URL, but minLength is declared ValueTypeInteger, so no
		// DataURL is expected for it: three results come back, not four.
		parameters.put("minLength", List.of("s3://b/not-a-url-parameter"));

		List<DataURL> urls = UrlParameterHelper.extractUrlsFromParameters(parameters, new UrlValidatorAdapter(), DESCRIPTION);

		assertEquals(List.of(DataURL.Kind.IMPORT, DataURL.Kind.INPUT, DataURL.Kind.EXPORT), kinds(urls));
		assertEquals("data/", urls.get(0).getLocalFolderSubPath());
		assertEquals("r.fastq", urls.get(0).getLocalFileName());
		assertEquals("reports/", urls.get(2).getLocalFolderSubPath());
	}

	@Test
	void withoutDescriptionTheValidatorFindsUrlsAndFileNamesGiveTheKind() {
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		// Expected kinds follow the values: sample.clc gives INPUT, reads.fastq gives IMPORT and
		// out/ gives EXPORT, while "42" is not a URL and is skipped.
		parameters.put("a", List.of("s3://b/x/sample.clc", "s3://b/x/reads.fastq", "s3://b/x/out/", "42"));

		assertEquals(List.of(DataURL.Kind.INPUT, DataURL.Kind.IMPORT, DataURL.Kind.EXPORT),
				kinds(UrlParameterHelper.extractUrlsFromParameters(parameters, new UrlValidatorAdapter(), null)));
		// With neither a validator nor a description, nothing is recognised and the result is
		// empty rather than an error.
		assertTrue(UrlParameterHelper.extractUrlsFromParameters(parameters, null, null).isEmpty());
	}

	@Test
	void unknownParametersTypesAndInvalidUrlsAreUserErrors() {
		assertUserError("Cannot find parameter: nope", Map.of("nope", List.of("1")), DESCRIPTION);
		assertUserError("Unknown type for parameter: odd, type:ValueTypeColor", Map.of("odd", List.of("red")), DESCRIPTION);
		// A bare scheme with nothing after it is rejected as an invalid URL, instead of being
		// skipped like "42".
		assertUserError("Invalid URL used in parameter. URL: s3://", Map.of("a", List.of("s3://")), null);
	}

	private static void assertUserError(String message, Map<String, List<String>> parameters, WorkflowDescription description) {
		WorkflowTaskUserException e = assertThrows(WorkflowTaskUserException.class,
				() -> UrlParameterHelper.extractUrlsFromParameters(parameters, new UrlValidatorAdapter(), description));
		// A prefix match lets messages carry more detail, and passing the actual message as the
		// failure text shows it when the match fails.
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	private static List<DataURL.Kind> kinds(List<DataURL> urls) {
		return urls.stream().map(DataURL::getKind).collect(Collectors.toList());
	}
}
