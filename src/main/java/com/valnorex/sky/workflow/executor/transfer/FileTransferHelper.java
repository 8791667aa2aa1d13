/*
 * Builds FileTransferDescription lists and writes small local files. createTransferDescriptions
 * maps DataURL entries to local paths under the root that matches their kind.
 * generateTransferDescriptionsForOutput goes the other way, mapping local output files to remote
 * pointers that mirror their folder layout below a base URI. The two write methods serialize an
 * object to JSON or write a UTF-8 string.
 */
package com.valnorex.sky.workflow.executor.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.workflow.executor.WorkflowTaskSystemException;
import com.valnorex.sky.workflow.executor.gx.GxPersistenceModelLocations;
import com.valnorex.sky.workflow.executor.transfer.DataURL.Kind;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Helpers for building file transfer descriptions and writing local files.
 */
public final class FileTransferHelper {

  private FileTransferHelper() {}

  public static List<FileTransferDescription> createTransferDescriptions(List<DataURL> dataURLs,
      EnumSet<Kind> kindFilter, GxPersistenceModelLocations persistenceModelLocations) {

    List<FileTransferDescription> fileTransferDescriptions = new ArrayList<>();

    for (DataURL dataURL : dataURLs) {

      String localFolderSubPath = dataURL.getLocalFolderSubPath();

      // resolve S3DataPointer to local target file:
      Path root;
      // Kind.filter is true only when the URL's own kind equals the given kind and that kind is in
      // kindFilter, so at most one branch matches. With filter {INPUT}, an EXPORT URL reaches
      // continue and produces no description.
      if (dataURL.getKind().filter(kindFilter, Kind.INPUT)) {
        root = persistenceModelLocations.getFilePersistenceModelRootPathInput();
      } else if (dataURL.getKind().filter(kindFilter, Kind.IMPORT)) {
        root = persistenceModelLocations.getFilePersistenceModelRootPathImport();
      } else if (dataURL.getKind().filter(kindFilter, Kind.EXPORT)) {
        root = persistenceModelLocations.getFilePersistenceModelRootPathExport();
      } else if (dataURL.getKind().filter(kindFilter, Kind.OUTPUT)) {
        root = persistenceModelLocations.getFilePersistenceModelRootPathOutput();
      } else {
        continue;
      }

      // append subfoldername to root
      Path localFolder = root.resolve(localFolderSubPath);

      // append filename
      Path localFile = localFolder.resolve(dataURL.getLocalFileName());

      // The remote side comes from parsing the stored S3 URL string, and no etag is set.
      fileTransferDescriptions
          .add(new FileTransferDescription(localFile.toString(), dataURL.getS3URL()));
    }
    return fileTransferDescriptions;
  }

  public static FileTransferDescription generateTransferDescriptionsForOutput(
      CloudDataPointer baseUri, Path file, Path outputDirectory)
      throws UnsupportedEncodingException {
    // Wraps the file in a one-element list and returns the only result.
    return generateTransferDescriptionsForOutput(baseUri, Collections.singletonList(file),
        outputDirectory).get(0);
  }

  public static List<FileTransferDescription> generateTransferDescriptionsForOutput(
      CloudDataPointer baseUri, List<Path> files, Path outputDirectory)
      throws UnsupportedEncodingException {

    ArrayList<FileTransferDescription> list = new ArrayList<>(files.size());

    for (Path file : files) {
      Path parent = file.getParent();
      // With outputDirectory /out and file /out/a/b/x.txt, the sub path is a/b, so the destination
      // is baseUri plus "a/b/" plus "x.txt". A file directly in /out yields an empty sub path.
      Path subPath = outputDirectory.relativize(parent);

      CloudDataPointer destinationFolder;
      if (subPath.toString().isEmpty()) {
        destinationFolder = baseUri;
      } else {
        // The trailing slash marks the sub path as a folder before the file name is appended.
        destinationFolder = baseUri.append(subPath.toString() + "/");
      }
      Path fileName = file.getFileName();

      // getFileName is null only for a root path; an empty name is then appended, so the
      // destination is the folder itself.
      String name = fileName == null ? "" : fileName.toString();
      CloudDataPointer destinationFile = destinationFolder.append(name);

      list.add(new FileTransferDescription(file.toString(), destinationFile));
    }
    return list;
  }

  public static void writeToJsonFile(Serializable serializableObject, Path target) {
    ObjectMapper mapper = new ObjectMapper();
    // Enable Optionals jackson-module:
    mapper.registerModule(new Jdk8Module());
    try {
      // A Jackson failure is wrapped in the unchecked WorkflowTaskSystemException, with the
      // object's toString in the message.
      mapper.writeValue(target.toFile(), serializableObject);
    } catch (IOException e) {
      throw new WorkflowTaskSystemException(
          "Error writing object to file. Object: " + serializableObject, e);
    }
  }

  public static void writeToTxtFile(String text, Path target) throws IOException {
    // Unlike writeToJsonFile, failures propagate as checked IOException; commons-io creates
    // missing parent directories before writing.
    FileUtils.writeStringToFile(target.toFile(), text, StandardCharsets.UTF_8);
  }

}
