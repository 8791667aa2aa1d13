package com.zalvevio.api.base.logging;

/**
 * Describes the host environment; outside an IaaS provider the instance id is null.
 */
public interface InstanceInformationPort {

    /**
     * Returns the instance id of this instance.
     * Note that this is specific to IaaS (Infrastructure as a service) providers.
     * Returns null if this is not running on such an IaaS provider.
     * @return  instance id of this instance if this is running on an IaaS provider, null otherwise
     */
    String getInstanceId();

    /**
     * Returns a description of the environment running on, e.g. "local" or "i-567890123abc (m4.10xlarge) @ region".
     * @return  description of the environment running on
     */
    String getDescription();
}
