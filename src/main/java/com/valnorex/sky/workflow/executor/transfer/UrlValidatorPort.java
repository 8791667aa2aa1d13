package com.valnorex.sky.workflow.executor.transfer;

/**
 * This outbound port validates the URLs used in a job.
 */
public interface UrlValidatorPort {

    /**
     * Checks whether resource location has valid format (e.g. is a URL)
     * corresponding to a resource in the persistent store (but not necessarily
     * an existent resource).
     *
     * @param resourceLocation resource location to check
     * @return true if {@code resourceLocation} is a valid resource location
     */
    boolean isResourceLocation(String resourceLocation);

    /**
     * Validates a given resource location.  The resource location is first tested
     * to determine whether it matches a valid URL format. Returns normally if the
     * URL is valid. Throws {@link InvalidUrlException} if an error (specific to
     * URLs) has been detected.The implementation can optionally check for
     * existence of a resource corresponding to a URL in the persistent store or
     * somewhere else.  This might be immediately or when the URL is first used.
     *
     * @param url the URL to validate
     * @throws InvalidUrlException if URL is determined to be invalid
     */
    void validateUrl(String url) throws InvalidUrlException;
}
