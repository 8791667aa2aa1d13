package com.valnorex.sky.workflow.executor.transfer;

import com.valnorex.sky.utilities.url.CloudDataPointerFactory;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Treats s3, http and https URLs as resource locations and checks them with
 * {@link CloudDataPointerFactory#parse(String)}. Whether the resource exists is not checked.
 */
@Component
public class UrlValidatorAdapter implements UrlValidatorPort {

  private static final List<String> SCHEMES = List.of("s3://", "http://", "https://");

  @Override
  public boolean isResourceLocation(String resourceLocation) {
    return SCHEMES.stream().anyMatch(
        scheme -> resourceLocation.regionMatches(true, 0, scheme, 0, scheme.length()));
  }

  @Override
  public void validateUrl(String url) throws InvalidUrlException {
    try {
      CloudDataPointerFactory.parse(url);
    } catch (IllegalArgumentException e) {
      throw new InvalidUrlException("Invalid URL: " + DataURL.getMaskedS3UrlForLogging(url), e);
    }
  }
}
