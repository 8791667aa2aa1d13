/*
 * Carries out both the transfer port and the query port over one S3 client and one HTTP/1.1
 * client. transfer walks the descriptions in order. For an S3 pointer it uses the SDK, for any
 * other pointer the JDK HttpClient. It returns a new description per file with its etag and tells
 * the listener about each file. The query methods accept only S3 pointers. Every remote failure
 * passes through userMessage, which masks the URL and adds "file not found" for status 404 or
 * "access denied" for 403.
 */
package com.valnorex.sky.workflow.executor.transfer;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.zalvevio.api.base.logging.InstanceInformationAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Moves files between the local disk and S3 (AWS SDK v1) or presigned http(s) URLs, and answers
 * lookups in S3. Failures are {@link IOExceptionUserMessage}s with a readable message that shows
 * URLs only masked; the technical detail is in the cause.
 */
@Component
public class S3FileTransferAdapter implements FileTransferPort, FileQueryPort {

  private final AmazonS3 s3;
  /**
   * The client is pinned to HTTP/1.1 instead of negotiating HTTP/2.
   */
  private final HttpClient http =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  /**
   * @param endpoint S3 endpoint, e.g. a local S3 stand-in; empty means AWS S3 of the region
   */
  @Autowired
  public S3FileTransferAdapter(@Value("${sky.s3.endpoint:}") String endpoint) {
    // The region is read even with a custom endpoint, where EndpointConfiguration uses it as the
    // signing region.
    String region = InstanceInformationAdapter.getInstance().getRegion().getName();
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
    if (endpoint.isEmpty()) {
      builder.withRegion(region);
    } else {
      // Path-style access addresses objects as endpoint/bucket/key instead of bucket.endpoint/key.
      // A custom endpoint then needs no per-bucket host names.
      builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
          .withPathStyleAccessEnabled(true);
    }
    s3 = builder.build();
  }

  @Override
  public List<FileTransferDescription> downloadFiles(List<FileTransferDescription> files,
      OnTransferListener listener) throws IOExceptionUserMessage {
    return transfer(files, listener, true);
  }

  @Override
  public List<FileTransferDescription> uploadFiles(List<FileTransferDescription> files,
      OnTransferListener listener) throws IOExceptionUserMessage {
    return transfer(files, listener, false);
  }

  /**
   * The loop stops at the first failing file. The files before it are already transferred and
   * reported to the listener, but they are not returned, since the exception replaces the result.
   */
  private List<FileTransferDescription> transfer(List<FileTransferDescription> files,
      OnTransferListener listener, boolean download) throws IOExceptionUserMessage {
    List<FileTransferDescription> result = new ArrayList<>(files.size());
    for (FileTransferDescription file : files) {
      String etag;
      if (file.remotePath instanceof S3DataPointer) {
        S3DataPointer remote = (S3DataPointer) file.remotePath;
        File local = new File(file.localPath);
        try {
          // On download the SDK writes the object into the local file, and on upload it reads that
          // file. Both calls return the object's etag.
          etag = download
              ? s3.getObject(new GetObjectRequest(remote.getBucket(), remote.getKey()), local).getETag()
              : s3.putObject(remote.getBucket(), remote.getKey(), local).getETag();
        } catch (SdkClientException e) {
          throw userMessage(download ? "download" : "upload", file.remotePath, e);
        }
      } else {
        // Every pointer that is not S3 goes over HTTP; CloudDataPointerFactory only makes such
        // pointers for http and https URLs.
        etag = download ? httpDownload(file) : httpUpload(file);
      }
      result.add(transferred(file, etag, listener));
    }
    return result;
  }

  @Override
  public List<CloudDataPointer> findRemoteFiles(CloudDataPointer remotePath, long maxResultLimit)
      throws IOExceptionUserMessage {
    // A limit of 0 means no limit, because the check in the loop only stops when the limit is
    // positive.
    if (maxResultLimit < 0) {
      throw new IllegalArgumentException("maxResultLimit must not be negative: " + maxResultLimit);
    }
    S3DataPointer folder = s3Pointer(remotePath);
    ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(folder.getBucket())
        .withPrefix(folder.getKey() == null ? "" : folder.getKey());
    List<CloudDataPointer> found = new ArrayList<>();
    try {
      ListObjectsV2Result page;
      do {
        page = s3.listObjectsV2(request);
        for (S3ObjectSummary summary : page.getObjectSummaries()) {
          // The count is checked before each summary is added. Example: with limit 2 and keys a, b
          // and c, a and b are added, and at c the size is 2, so [a, b] is returned.
          if (maxResultLimit > 0 && found.size() >= maxResultLimit) {
            return found;
          }
          // folder markers ("folder/"), which S3Proxy's filesystem backend lists for every
          // folder, are not files
          if (!summary.getKey().endsWith("/")) {
            found.add(new S3DataPointer(summary.getBucketName(), summary.getKey()));
          }
        }
        // Each request carries the previous page's continuation token. The loop ends on the first
        // page that S3 does not mark as truncated.
        request.setContinuationToken(page.getNextContinuationToken());
      } while (page.isTruncated());
    } catch (SdkClientException e) {
      throw userMessage("list", remotePath, e);
    }
    return found;
  }

  @Override
  public List<String> getRemoteFileEtag(List<CloudDataPointer> remoteFiles)
      throws IOExceptionUserMessage {
    // The result has one entry per input, in the same order, with null where the object does not
    // exist.
    List<String> etags = new ArrayList<>(remoteFiles.size());
    for (CloudDataPointer remoteFile : remoteFiles) {
      S3DataPointer remote = s3Pointer(remoteFile);
      try {
        // getObjectMetadata reads only the object's metadata, not its content.
        etags.add(stripQuotes(s3.getObjectMetadata(remote.getBucket(), remote.getKey()).getETag()));
      } catch (AmazonServiceException e) {
        // Only 404 counts as a missing object. Any other service status, such as 403, fails the
        // whole lookup.
        if (e.getStatusCode() != 404) {
          throw userMessage("read", remoteFile, e);
        }
        etags.add(null);
      } catch (SdkClientException e) {
        throw userMessage("read", remoteFile, e);
      }
    }
    return etags;
  }

  @Override
  public String readTextFile(S3DataPointer remoteFile) throws IOException {
    try {
      // The whole object is read into memory as one string.
      return s3.getObjectAsString(remoteFile.getBucket(), remoteFile.getKey());
    } catch (SdkClientException e) {
      throw userMessage("read", remoteFile, e);
    }
  }

  @Override
  public void writeTextFile(S3DataPointer remoteFile, String text) throws IOException {
    try {
      // The text becomes the object's content and replaces any object already stored under that
      // key.
      s3.putObject(remoteFile.getBucket(), remoteFile.getKey(), text);
    } catch (SdkClientException e) {
      throw userMessage("write", remoteFile, e);
    }
  }

  private String httpDownload(FileTransferDescription file) throws IOExceptionUserMessage {
    // URI.create throws IllegalArgumentException for text it cannot parse, and nothing here
    // catches it.
    HttpRequest request = HttpRequest.newBuilder(URI.create(file.remotePath.toString())).build();
    try {
      HttpResponse<InputStream> response =
          http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      // The try-with-resources closes the body even when checkStatus throws, so the connection is
      // released before the error goes up.
      try (InputStream body = response.body()) {
        checkStatus("download", file.remotePath, response.statusCode());
        // REPLACE_EXISTING overwrites a local file of the same name; without it Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(body, Paths.get(file.localPath), StandardCopyOption.REPLACE_EXISTING);
      }
      // The ETag header is optional. Without it the etag is null, and quotes are removed later in
      // transferred.
      return response.headers().firstValue("ETag").orElse(null);
    } catch (IOExceptionUserMessage e) {
      // IOExceptionUserMessage is itself an IOException. Without this branch the one from
      // checkStatus would be wrapped again by the branch below with status 0, and a 404 would lose
      // its "file not found".
      throw e;
    } catch (IOException e) {
      throw userMessage("download", file.remotePath, e);
    } catch (InterruptedException e) {
      // Restoring the interrupt flag lets code further up see the interruption after this
      // exception.
      Thread.currentThread().interrupt();
      throw userMessage("download", file.remotePath, e);
    }
  }

  private String httpUpload(FileTransferDescription file) throws IOExceptionUserMessage {
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(file.remotePath.toString()))
          .PUT(HttpRequest.BodyPublishers.ofFile(Path.of(file.localPath))).build();
      // Only the status and headers are used, so the response body is discarded.
      HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
      checkStatus("upload", file.remotePath, response.statusCode());
      return response.headers().firstValue("ETag").orElse(null);
    } catch (IOExceptionUserMessage e) {
      throw e;
    } catch (IOException e) {
      throw userMessage("upload", file.remotePath, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw userMessage("upload", file.remotePath, e);
    }
  }

  private static void checkStatus(String action, CloudDataPointer remote, int status)
      throws IOExceptionUserMessage {
    // Integer division maps 200 to 299 onto 2. For example 204 passes, while 301 and 404 fail.
    // HttpClient follows no redirects by default, so any 3xx fails too.
    if (status / 100 != 2) {
      // Passing the HTTP status lets a 404 or 403 from a presigned URL get the same reason as an
      // S3 service error.
      throw userMessage(action, remote, status, new IOException("HTTP status " + status));
    }
  }

  private static FileTransferDescription transferred(FileTransferDescription file, String etag,
      OnTransferListener listener) {
    // A new description is built; the one passed in stays unchanged.
    FileTransferDescription done =
        new FileTransferDescription(file.localPath, file.remotePath, stripQuotes(etag));
    // The listener is optional; with null the files are only returned.
    if (listener != null) {
      listener.onTransfer(done);
    }
    return done;
  }

  private static S3DataPointer s3Pointer(CloudDataPointer pointer) {
    if (!(pointer instanceof S3DataPointer)) {
      throw new IllegalArgumentException(
          "Not an S3 URL: " + DataURL.getMaskedS3UrlForLogging(pointer));
    }
    return (S3DataPointer) pointer;
  }

  private static String stripQuotes(String etag) {
    // All double quotes are removed, not only the outer pair. For example the header value
    // "\"abc\"" becomes abc.
    return etag == null ? null : etag.replace("\"", "");
  }

  private static IOExceptionUserMessage userMessage(String action, CloudDataPointer remote,
      Exception cause) {
    // Only service errors carry an HTTP status. Client-side failures such as a lost connection get
    // 0 and so the plain message.
    int status = cause instanceof AmazonServiceException
        ? ((AmazonServiceException) cause).getStatusCode() : 0;
    return userMessage(action, remote, status, cause);
  }

  private static IOExceptionUserMessage userMessage(String action, CloudDataPointer remote,
      int status, Exception cause) {
    String url = DataURL.getMaskedS3UrlForLogging(remote);
    // For example, action "download" with status 404 gives "Unable to download <masked url>: file
    // not found".
    if (status == 404) {
      return new IOExceptionUserMessage("Unable to " + action + " " + url + ": file not found",
          cause);
    }
    if (status == 403) {
      return new IOExceptionUserMessage("Unable to " + action + " " + url + ": access denied",
          cause);
    }
    return new IOExceptionUserMessage("Unable to " + action + " " + url, cause);
  }
}
