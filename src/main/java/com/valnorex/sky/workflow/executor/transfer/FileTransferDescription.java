/*
 * Immutable value that pairs a local file path with a remote cloud location and an optional etag,
 * used as the unit in upload and download lists. The constructor rejects a null local or remote
 * path, but etag may be null, which is what the two-argument form passes.
 */
package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes a file transfer. So the remote file we want to 'upload'/'download' and where to find it
 * locally or in s3.
 */
public final class FileTransferDescription {
  private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferDescription.class);

  public final String localPath;

  public final CloudDataPointer remotePath;

  public final String etag;

  public FileTransferDescription(String localPath, CloudDataPointer remotePath, String etag) {
    if (localPath == null) {
      throw new IllegalArgumentException("localPath cannot be null");
    }
    if (remotePath == null) {
      throw new IllegalArgumentException("remotePath cannot be null");
    }
    this.localPath = localPath;
    this.remotePath = remotePath;
    this.etag = etag;
  }

  public FileTransferDescription(String localPath, CloudDataPointer remotePath) {
    this(localPath, remotePath, null);
  }

  @Override
  public String toString() {
    return "FileTransferDescription{" + "localPath='" + localPath + '\'' + ", remotePath='"
        + remotePath + '\'' + ", etag='" + etag + '\'' + '}';
  }
}
