package com.zalvevio.api.base.logging;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.EC2MetadataUtils;

/**
 * Default implementation of {@link InstanceInformationPort}.
 * Returns information about the environment / instance CLC API is running on.
 */
public class InstanceInformationAdapter implements InstanceInformationPort {

    // Default AWS region in case not running inside AWS
    private static final Regions DEFAULT_REGION = Regions.EU_CENTRAL_1;

    // This should be constant in runtime, but caching it just in case..
    private Boolean isInsideEC2 = null;

    /**
     * Lazily created singleton, guarded by the synchronized getInstance().
     */
    private static InstanceInformationAdapter instance;

    protected InstanceInformationAdapter() {
    }
    public static synchronized InstanceInformationAdapter getInstance() {
        if (instance == null) {
            instance = new InstanceInformationAdapter();
        }
        return instance;
    }

    /**
     * Returns the IaaS region with the current one as the highest priority,
     * falling back to {@link #DEFAULT_REGION}
     * if CLC is not running on an IaaS provider.
     * @return the region
     */
    public Region getRegion() {
        // Outside EC2 the fixed default region is returned, so callers always get a non-null
        // Region.
        if (runningInsideEC2()) {
            return Regions.getCurrentRegion();
        } else {
            return Region.getRegion(DEFAULT_REGION);
        }
    }

    /**
     * Returns true if this is running on AWS EC2
     * @return  true if running on AWS EC2, false otherwise
     */
    public boolean runningInsideEC2() {
        // The result of the first check is cached; later calls make no metadata lookup.
        if (isInsideEC2 == null) {
            isInsideEC2 = Regions.getCurrentRegion() != null;
        }
        return isInsideEC2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInstanceId() {
        if (runningInsideEC2()) {
            return EC2MetadataUtils.getInstanceId();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        // Unlike the other methods, this checks the region afresh on every call instead of using
        // the cached flag.
        final Region region = Regions.getCurrentRegion();
        if (region == null) {
            return "local";
        } else {
            String id = EC2MetadataUtils.getInstanceId();
            String type = EC2MetadataUtils.getInstanceType();
            return String.format("%s (%s) @ %s", id, type, region);
        }
    }
}
