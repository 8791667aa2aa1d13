package com.valnorex.sky.workflow.executor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.springframework.util.Assert;

/**
 * Simple helper class to watch files for changes
 */
final class FileWatcher {

	private final Path file;
	private FileTime lastModified;

	public FileWatcher(Path file) {
		Assert.notNull(file, "File not specified");
		this.file = file;
		// The epoch start means the first check on an existing file reports it as modified.
		this.lastModified = FileTime.fromMillis(0);
	}

	public Path getPath() {
		return this.file;
	}

	/**
	 * Reports true only when the timestamp is strictly later than the last one seen. Equal
	 * timestamps count as unchanged.
	 */
	public boolean isModified() {
		try {
			FileTime lm = Files.getLastModifiedTime(file);
			boolean modified = lm.compareTo(lastModified) > 0;
			if (modified) {
				lastModified = lm;
			}

			return modified;
		} catch (IOException e) {
			//a file that cannot be read counts as unmodified
			return false;
		}
	}
}
