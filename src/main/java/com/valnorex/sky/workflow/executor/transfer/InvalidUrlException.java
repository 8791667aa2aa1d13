package com.valnorex.sky.workflow.executor.transfer;

/**
 * Thrown by {@link UrlValidatorPort#validateUrl(String)} for a URL that cannot be used.
 */
public class InvalidUrlException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidUrlException(String message, Throwable cause) {
    super(message, cause);
  }
}
