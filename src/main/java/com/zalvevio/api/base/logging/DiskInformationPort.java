package com.zalvevio.api.base.logging;

/**
 * Provides access to disk usage information.
 */
public interface DiskInformationPort {
    /**
     * Returns disk usage information.
     * @see DiskInformationAdapter
     * @return  An invalid UsageStat instance e.g. {@code new UsageStat()} if the requested information is not available.
     * @see UsageStat#isValid()
     */
    UsageStat getDockerDiskUsage();

    /**
     * Returns disk usage information.
     * @see DiskInformationAdapter
     * @return  An invalid UsageStat instance e.g. {@code new UsageStat()} if the requested information is not available.
     * @see UsageStat#isValid()
     */
    UsageStat getDataDiskUsage();
}
