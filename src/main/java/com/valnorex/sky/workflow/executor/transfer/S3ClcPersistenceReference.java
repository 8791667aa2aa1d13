/*
 * Mutable bean holding the three strings that locate one transferred file: a local sub folder, a
 * local file name and a remote URL string. The no-argument constructor sets all three to empty
 * strings, and setters may later replace them with any value, including null. equals and hashCode
 * compare all three fields with null-safe checks, so two instances match only when every field is
 * equal.
 */
package com.valnorex.sky.workflow.executor.transfer;

public class S3ClcPersistenceReference {
  private String localFolderSubPath;
  private String localFileName;
  private String s3URL;

  public S3ClcPersistenceReference() {
    // Empty strings rather than null keep the getters non-null until a setter passes null.
    this("", "", "");
  }

  public S3ClcPersistenceReference(String localFolderSubPath, String localFileName, String s3url) {
    super();
    this.localFolderSubPath = localFolderSubPath;
    this.localFileName = localFileName;
    this.s3URL = s3url;
  }

  public String getLocalFolderSubPath() {
    return localFolderSubPath;
  }

  public void setLocalFolderSubPath(String localFolderSubPath) {
    this.localFolderSubPath = localFolderSubPath;
  }

  public String getLocalFileName() {
    return localFileName;
  }

  public void setLocalFileName(String localFileName) {
    this.localFileName = localFileName;
  }

  public String getS3URL() {
    return s3URL;
  }

  public void setS3URL(String s3url) {
    this.s3URL = s3url;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Fields combine in the order localFileName, localFolderSubPath, s3URL, with multiplier 31 and
    // 0 for null. This agrees with equals, which checks the same three fields. Changing a field
    // after the object is stored as a hash key changes this value.
    result = prime * result + ((localFileName == null) ? 0 : localFileName.hashCode());
    result = prime * result + ((localFolderSubPath == null) ? 0 : localFolderSubPath.hashCode());
    result = prime * result + ((s3URL == null) ? 0 : s3URL.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof rather than a class comparison lets a subclass instance with equal fields count
    // as equal.
    if (!(obj instanceof S3ClcPersistenceReference))
      return false;
    S3ClcPersistenceReference other = (S3ClcPersistenceReference) obj;
    if (localFileName == null) {
      if (other.localFileName != null)
        return false;
    } else if (!localFileName.equals(other.localFileName))
      return false;
    if (localFolderSubPath == null) {
      if (other.localFolderSubPath != null)
        return false;
    } else if (!localFolderSubPath.equals(other.localFolderSubPath))
      return false;
    if (s3URL == null) {
      if (other.s3URL != null)
        return false;
    } else if (!s3URL.equals(other.s3URL))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "S3ClcPersistenceReference [localFolderSubPath=" + localFolderSubPath + ", localFileName="
        + localFileName + ", s3URL=" + s3URL + "]";
  }

}
