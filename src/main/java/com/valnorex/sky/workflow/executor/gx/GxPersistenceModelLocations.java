/*
 * Resolves the four persistence-model directories (input, output, import, export) and fails at
 * construction if any is missing. The Spring constructor builds each one under a single root taken
 * from the clc.server.persistence.path property. It falls back to
 * ImportExportDefinitions.SKY_ROOT_PATH when that property is absent or empty. The second
 * constructor takes four explicit paths instead. Both finish with validatePaths, so every
 * constructed instance has passed the directory checks at the time it was built.
 */
package com.valnorex.sky.workflow.executor.gx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/** This class is responsible for managing the configuration of the persistence locations <br>
 * The paths are validated in the constructor. */
@Component
public class GxPersistenceModelLocations {

	final Path gxPersistencePathInput;
	final Path gxPersistencePathOutput;
	final Path gxPersistencePathImport;
	final Path gxPersistencePathExport;

	@Autowired
	public GxPersistenceModelLocations(
			@Value("${clc.server.persistence.path:#{null}}") String persistencePath) throws InitializationException {
		// The #{null} default makes an unset property arrive as null, which isEmpty treats like an
		// empty string, so both cases use the built-in root.
		String root = StringUtils.isEmpty(persistencePath) ? ImportExportDefinitions.SKY_ROOT_PATH : persistencePath;
		gxPersistencePathInput = Paths.get(root, ImportExportDefinitions.SKY_INPUT_DIR);
		gxPersistencePathOutput = Paths.get(root, ImportExportDefinitions.SKY_OUTPUT_DIR);
		gxPersistencePathImport = Paths.get(root, ImportExportDefinitions.SKY_IMPORT_DIR);
		gxPersistencePathExport = Paths.get(root, ImportExportDefinitions.SKY_EXPORT_DIR);
		validatePaths();
	}
	
	public GxPersistenceModelLocations(
			String gxPersistencePathInput, String gxPersistencePathOutput, 
			String gxPersistencePathImport, String gxPersistencePathExport) throws InitializationException {
		// Paths.get throws NullPointerException on a null first argument, so all four strings are
		// required here.
		this.gxPersistencePathInput = Paths.get(gxPersistencePathInput);
		this.gxPersistencePathOutput = Paths.get(gxPersistencePathOutput);
		this.gxPersistencePathImport = Paths.get(gxPersistencePathImport);
		this.gxPersistencePathExport = Paths.get(gxPersistencePathExport);
		validatePaths();
	}


	/**
	 * Checks input, output, import and export in that order and throws on the first path that is
	 * not an existing directory, so a plain file at that location also fails.
	 */
	private void validatePaths() throws InitializationException {
		if (!Files.isDirectory(gxPersistencePathInput)) {
			throw new InitializationException(
					"Persistence-model input path does not exist: " + gxPersistencePathInput);
		}
		if (!Files.isDirectory(gxPersistencePathOutput)) {
			throw new InitializationException(
					"Persistence-model output path does not exist: " + gxPersistencePathOutput);
		}
		if (!Files.isDirectory(gxPersistencePathImport)) {
			throw new InitializationException(
					"Persistence-model import path does not exist: " + gxPersistencePathImport);
		}
		if (!Files.isDirectory(gxPersistencePathExport)) {
			throw new InitializationException(
					"Persistence-model export path does not exist: " + gxPersistencePathExport);
		}
	}

	public Path getFilePersistenceModelRootPathInput() {
		return gxPersistencePathInput;
	}

	public Path getFilePersistenceModelRootPathOutput() {
		return gxPersistencePathOutput;
	}

	public Path getFilePersistenceModelRootPathImport() {
		return gxPersistencePathImport;
	}

	public Path getFilePersistenceModelRootPathExport() {
		return gxPersistencePathExport;
	}
}
