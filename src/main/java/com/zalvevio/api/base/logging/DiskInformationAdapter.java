package com.zalvevio.api.base.logging;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Default implementation of {@link DiskInformationPort}, based on the file stores of the given paths.
 */
public class DiskInformationAdapter implements DiskInformationPort {

    /**
     * Both paths are fixed at construction; every call asks the file store again, so figures are
     * never cached.
     */
    private final Path dockerPath, dataPath;

    /**
     * Used space is total minus unallocated space; an IOException yields an invalid (-1, -1) stat
     * instead of propagating.
     */
    private static UsageStat getDiskUsageForPath(Path path) {
        try {
            FileStore fs = Files.getFileStore(path);
            long total = fs.getTotalSpace();
            long used = fs.getTotalSpace() - fs.getUnallocatedSpace();
            return new UsageStat(used, total);
        } catch (IOException e) {
            return new UsageStat();
        }
    }

    /**
     *
     * @param dockerPath    Host path to docker partition
     * @param dataPath      Host path to data partition
     */
    DiskInformationAdapter(Path dockerPath, Path dataPath) {
        this.dockerPath = dockerPath;
        this.dataPath = dataPath;
    }

    @Override
    public UsageStat getDockerDiskUsage() {
        return getDiskUsageForPath(dockerPath);
    }

    @Override
    public UsageStat getDataDiskUsage() {
        return getDiskUsageForPath(dataPath);
    }
}
