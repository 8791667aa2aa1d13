package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Pairs one persistence reference with its intended usage. Equality and hashing use both, so the
 * same reference with two kinds gives two distinct values.
 */
public final class DataURL {

  /**
   * Replaces everything from the first '?' in presigned URLs, so signature query parameters never
   * reach the logs.
   */
  private static final String TRUNCATED_S3_SIGNED_URL = "?<<< truncated S3 signed url >>>";
  private final S3ClcPersistenceReference s3ClcPersistenceReference;
  private final Kind kind;

  /**
   * The intended usage of this data-url.
   */
  public static enum Kind {
    /**
     * The url contains an accesible reference to an input file required for executing a workflow
     * task.
     */
    INPUT,
    /**
     * The url contains an accesible reference to an output file provided by a workflow task.
     */
    OUTPUT,
    /**
     * References to input files that are needed for a workflow but that are not declared as inputs
     * should be imported before workflow/task execution.
     */
    IMPORT,

    /**
     * The url contains an accessible reference to a file which is expected to be exported (sent to
     * s3 url) after workflow/task execution.
     */
    EXPORT;

    /**
     * True only when this constant equals kind and the filter allows kind. For example,
     * INPUT.filter({INPUT, OUTPUT}, INPUT) is true, while INPUT.filter({INPUT, OUTPUT}, OUTPUT)
     * and INPUT.filter({OUTPUT}, INPUT) are false.
     */
    public boolean filter(EnumSet<DataURL.Kind> filter, DataURL.Kind kind) {
      return this == kind && filter.contains(kind);
    }
  }

  public String getLocalFolderSubPath() {
    return s3ClcPersistenceReference.getLocalFolderSubPath();
  }

  public String getLocalFileName() {
    return s3ClcPersistenceReference.getLocalFileName();
  }

  /**
   * Parses the stored string again on each call.
   */
  public CloudDataPointer getS3URL() {
    return CloudDataPointerFactory.parse(s3ClcPersistenceReference.getS3URL());
  }

  public String getMaskedS3UrlForLogging() {
    String s3URL = s3ClcPersistenceReference.getS3URL();
    return getMaskedS3UrlForLogging(s3URL);
  }
  
  public static String getMaskedS3UrlForLogging(String s3URL) {
    if (s3URL.startsWith("https://") && s3URL.contains("X-Amz-Credential=")) {
    
      // This url contains sensitive information.
      // only log URI without query parameters (since those contain signatures).
      // That way we still have enough infromation to get and idea about the url.
      return s3URL.replaceFirst("\\?.+", TRUNCATED_S3_SIGNED_URL);
      
    } else {
      
      return s3URL;
      
    }
    
  }
  
  public static String getMaskedS3UrlForLogging(CloudDataPointer cloudDataPointer) {
    return getMaskedS3UrlForLogging(cloudDataPointer.toString());
  }

  private DataURL(S3ClcPersistenceReference s3ClcPersistenceReference, Kind kind) {
    this.s3ClcPersistenceReference = s3ClcPersistenceReference;
    this.kind = kind;
  }

  /**
   * 
   * @return the underlying {@link S3ClcPersistenceReference}.
   */
  public S3ClcPersistenceReference getS3ClcPersistenceReference() {
    return s3ClcPersistenceReference;
  }

  public Kind getKind() {
    return kind;
  }

  public static DataURL fromReference(S3ClcPersistenceReference reference, Kind kind) {
    return new DataURL(reference, kind);
  }

  /**
   * Every reference gets the same kind, and order is kept. An empty list gives an empty list.
   */
  public static List<DataURL> fromReferences(List<S3ClcPersistenceReference> listOfReferences,
      Kind kind) {
    return listOfReferences.stream().map(item -> new DataURL(item, kind))
        .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return "DataURL{" + "s3ClcPersistenceReference=" + s3ClcPersistenceReference + ", kind=" + kind
        + '}';
  }

  /**
   * Uses the same fields as equals, so equal instances hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((kind == null) ? 0 : kind.hashCode());
    result = prime * result + ((s3ClcPersistenceReference == null) ? 0
        : s3ClcPersistenceReference.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, unlike S3ClcPersistenceReference, which accepts subclasses.
    if (getClass() != obj.getClass())
      return false;
    DataURL other = (DataURL) obj;
    if (kind != other.kind)
      return false;
    if (s3ClcPersistenceReference == null) {
      if (other.s3ClcPersistenceReference != null)
        return false;
    } else if (!s3ClcPersistenceReference.equals(other.s3ClcPersistenceReference))
      return false;
    return true;
  }

}
