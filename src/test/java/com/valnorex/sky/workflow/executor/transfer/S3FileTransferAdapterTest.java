package com.valnorex.sky.workflow.executor.transfer;

import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.HttpMethod;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.S3DataPointer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the adapter against S3Proxy.
 */
class S3FileTransferAdapterTest {

  private static LocalS3 s3;
  private static S3FileTransferAdapter adapter;
  @TempDir
  Path tmp;

  @BeforeAll
  static void start() throws Exception {
    s3 = LocalS3.start();
    adapter = s3.adapter();
    place("bkt/in/placed.txt", "placed");
  }

  @AfterAll
  static void stop() throws Exception {
    s3.close();
  }

  @Test
  void s3UploadAndDownloadMoveBytesAndEtag() throws Exception {
    Path local = Files.writeString(tmp.resolve("up.txt"), "uploaded");
    // The listener may be null. The etag equals the hex MD5 of the content, which is what S3
    // reports for a single-part upload.
    FileTransferDescription up = adapter.uploadFiles(List.of(desc(local, "s3://bkt/out/up.txt")), null).get(0);
    assertEquals("uploaded", Files.readString(s3.basedir().resolve("bkt/out/up.txt")));
    assertEquals(md5("uploaded"), up.etag);

    List<CloudDataPointer> heard = new ArrayList<>();
    // Records only transferred remote paths, so a skipped file would make the list differ.
    FileTransferPort.OnTransferListener listener = new FileTransferPort.OnTransferListener() {
      public void onTransfer(FileTransferDescription d) { heard.add(d.remotePath); }
      public void onSkipped(FileTransferDescription d) { }
    };
    List<FileTransferDescription> down = adapter.downloadFiles(List.of(
        desc(tmp.resolve("a"), "s3://bkt/in/placed.txt"), desc(tmp.resolve("b"), "s3://bkt/out/up.txt")), listener);
    assertEquals("placed", Files.readString(tmp.resolve("a")));
    assertEquals("uploaded", Files.readString(tmp.resolve("b")));
    assertEquals(md5("uploaded"), down.get(1).etag);
    // The listener is called once per file, in the order the files were requested.
    assertEquals(List.of(down.get(0).remotePath, down.get(1).remotePath), heard);
  }

  @Test
  void presignedHttpDownloadAndUploadMoveBytes() throws Exception {
    // Path-style access keeps the bucket in the URL path rather than the host name. Signing needs
    // a region, even though the proxy is local.
    AmazonS3 client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
        .withEndpointConfiguration(new EndpointConfiguration(s3.endpoint(), "eu-central-1")).build();
    Date expiry = new Date(System.currentTimeMillis() + 60_000);
    // The presigned URLs are plain HTTP URLs valid for one minute, and the adapter receives them
    // through CloudDataPointerFactory like any other URL.
    String get = client.generatePresignedUrl("bkt", "in/placed.txt", expiry, HttpMethod.GET).toString();
    String put = client.generatePresignedUrl("bkt", "out/put.txt", expiry, HttpMethod.PUT).toString();
    adapter.downloadFiles(List.of(desc(tmp.resolve("get"), get)), null);
    assertEquals("placed", Files.readString(tmp.resolve("get")));
    adapter.uploadFiles(List.of(desc(Files.writeString(tmp.resolve("put"), "put"), put)), null);
    assertEquals("put", Files.readString(s3.basedir().resolve("bkt/out/put.txt")));
  }

  @Test
  void missingOrRefusedIsUserMessage() {
    for (String url : List.of("s3://bkt/in/missing.txt", s3.endpoint() + "/bkt/in/missing.txt")) {
      IOExceptionUserMessage e = assertThrows(IOExceptionUserMessage.class,
          () -> adapter.downloadFiles(List.of(desc(tmp.resolve("m"), url)), null));
      assertTrue(e.getMessage().contains(url), e.getMessage());
    }
    assertThrows(IOExceptionUserMessage.class,
        () -> adapter.readTextFile(new S3DataPointer("bkt", "in/missing.txt")));
    // An upload to a bucket that does not exist raises the same user-message exception.
    assertThrows(IOExceptionUserMessage.class, () -> adapter.uploadFiles(
        List.of(desc(Files.writeString(tmp.resolve("x"), "x"), "s3://no-bucket/x")), null));
  }

  @Test
  void findRemoteFilesListsSubFoldersAndAllPages() throws Exception {
    // findother/d shares the prefix "find" but not "find/". The expected set shows that listing
    // stays inside the folder.
    place("bkt/find/a", "");
    place("bkt/find/sub/b", "");
    place("bkt/find/sub/deeper/c", "");
    place("bkt/findother/d", "");
    S3DataPointer folder = new S3DataPointer("bkt", "find/");
    // A limit of 0 means no limit, 2 caps the result at two entries, and a negative limit throws.
    assertEquals(Set.of(folder.append("a"), folder.append("sub/b"), folder.append("sub/deeper/c")),
        new HashSet<>(adapter.findRemoteFiles(folder, 0)));
    assertEquals(2, adapter.findRemoteFiles(folder, 2).size());
    assertThrows(IllegalArgumentException.class, () -> adapter.findRemoteFiles(folder, -1));

    // 1005 keys is more than the 1000 that one S3 list page returns, so all of them can only be
    // found by following more than one page.
    for (int i = 0; i < 1005; i++) {
      place("bkt/many/" + i, "");
    }
    assertEquals(1005, adapter.findRemoteFiles(new S3DataPointer("bkt", "many/"), 0).size());
  }

  /**
   * Writes basedir/bucket/key directly and creates parent folders, which LocalS3 then serves as an
   * object.
   */
  private static void place(String path, String text) throws Exception {
    Path file = s3.basedir().resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  private static FileTransferDescription desc(Path local, String url) {
    return new FileTransferDescription(local.toString(), CloudDataPointerFactory.parse(url));
  }

  /**
   * Lowercase hex of the MD5 digest of the UTF-8 bytes, the form compared with the adapter's etag.
   */
  private static String md5(String text) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
  }
}
