package com.valnorex.sky.workflow.executor.transfer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * S3Proxy on 127.0.0.1 and a free port, without authorization, storing its objects as files in a
 * fresh temp folder: basedir/bucket/key. The folder is deleted on close.
 */
public final class LocalS3 implements AutoCloseable {

  private final Path basedir;
  private final BlobStoreContext context;
  private final S3Proxy proxy;

  private LocalS3() throws Exception {
    // the SDK's default credentials chain needs some; S3Proxy does not check them
    System.setProperty("aws.accessKeyId", "local");
    System.setProperty("aws.secretKey", "local");
    basedir = Files.createTempDirectory("local-s3");
    Properties properties = new Properties();
    properties.setProperty("jclouds.filesystem.basedir", basedir.toString());
    context = ContextBuilder.newBuilder("filesystem").overrides(properties)
        .buildView(BlobStoreContext.class);
    proxy = S3Proxy.builder().blobStore(context.getBlobStore())
        .endpoint(URI.create("http://127.0.0.1:0")).build();
    proxy.start();
  }

  public static LocalS3 start() throws Exception {
    return new LocalS3();
  }

  public Path basedir() {
    return basedir;
  }

  public String endpoint() {
    return "http://127.0.0.1:" + proxy.getPort();
  }

  public S3FileTransferAdapter adapter() {
    return new S3FileTransferAdapter(endpoint());
  }

  @Override
  public void close() throws Exception {
    proxy.stop();
    context.close();
    FileUtils.deleteDirectory(basedir.toFile());
  }
}
