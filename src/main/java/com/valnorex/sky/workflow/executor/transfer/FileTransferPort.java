package com.valnorex.sky.workflow.executor.transfer;

import java.util.List;

/**
 * Port for a file transfer - uploading or downloading files between storage location and executor.
 */
public interface FileTransferPort {

  /**
   * @param fileTransferDescriptions a list of FileTransferDescription
   * @param onTransferListener a listener who get's called for every transfered file.
   * @return A list of downloaded files. Includes every file requested for download, regardless of
   *         successful download.
   * @throws IOExceptionUserMessage
   */
  List<FileTransferDescription> downloadFiles(
      List<FileTransferDescription> fileTransferDescriptions, OnTransferListener onTransferListener)
      throws IOExceptionUserMessage;

  /**
   * @param fileTransferDescriptions a list of FileTransferDescription
   * @param onTransferListener a listener who get's called for every transfered file.
   * @return A list of uploaded files. Includes every file requested for upload, regardless of
   *         successful upload.
   * @throws IOExceptionUserMessage
   */
  List<FileTransferDescription> uploadFiles(List<FileTransferDescription> fileTransferDescriptions,
      OnTransferListener onTransferListener) throws IOExceptionUserMessage;

  /**
   * The returned lists include every requested file whether or not it succeeded, so they do not
   * show what actually moved. These per-file callbacks report that.
   */
  public static interface OnTransferListener {
    /**
     * Called when a file was transferred.
     */
    public void onTransfer(FileTransferDescription fileDescription);

    /**
     * Called when a transfer was skipped
     */
    public void onSkipped(FileTransferDescription fileDescription);

  }
}
