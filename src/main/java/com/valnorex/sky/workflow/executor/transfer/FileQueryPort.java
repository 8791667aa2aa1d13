package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.io.IOException;
import java.util.List;

/**
 * Lookups and small text reads/writes against remote storage. getRemoteFileEtag results line up by
 * index with the input list, with null marking a missing file, so callers must pair them by
 * position. JobOutputManager passes 0 as maxResultLimit to list everything.
 */
public interface FileQueryPort {

  /**
   * Returns all files remotely which are found from the given path (includes sub folders).
   * 
   * @param remotePath The path where the search is performed (ends with '/'). Eg:
   *          s3://bucket/subfolder/ is interpreted as searching recursively in the folder
   *          "subfolder" in the bucket "bucket".
   * @param maxResultLimit limit for items returned maxResultLimit == 0: no limit maxResultLimit > 0:
   *          at most maxResultLimit objects are returned maxResultLimit < 0: IllegalArgumentException
   */
  List<CloudDataPointer> findRemoteFiles(CloudDataPointer remotePath, long maxResultLimit)
      throws IOExceptionUserMessage, IllegalArgumentException;

  /**
   * Returns the e-tags of remote files if found.
   * 
   * @param remoteFiles a list of remote files in the format s3://bucket/folder/file
   * @return a list with etags. If a remote file doesn't exist, than null is returned at this
   *         position. If form the same bucket on etag is requested, the method will return an etag
   *         for all (existing) files in this bucket. This means that it is more efficient to call
   *         this method once with a list of many files than many times with a list of one file (if
   *         the files are from the same bucket).
   */
  List<String> getRemoteFileEtag(List<CloudDataPointer> remoteFiles)
      throws IOExceptionUserMessage, IllegalArgumentException;

  /**
   * Reads a file (text) and returns its contents as a String. This can be used reading small text
   * files during task execution.
   */
  String readTextFile(S3DataPointer remoteFile) throws IOException;

  /**
   * Writes a file (text). This can be used uploading small text files during task execution.
   */
  void writeTextFile(S3DataPointer remoteFile, String text) throws IOException;
}
