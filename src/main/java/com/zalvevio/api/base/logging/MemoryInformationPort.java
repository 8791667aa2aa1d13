package com.zalvevio.api.base.logging;

/**
 * Provides access to memory usage information.
 */
public interface MemoryInformationPort {
    /**
     * Returns the current and maximum heap memory of the GX server JVM
     * @return Memory usage of the GX server JVM, or null if the information is not available
     */
    UsageStat retrieveGxServerMemoryUsage();

    /**
     * Returns the current memory usage and the memory limit of this Docker container.
     * @return  Memory usage of this Docker container, or null if the requested information is not available.
     */
    UsageStat retrieveDockerContainerMemoryUsage();
}
