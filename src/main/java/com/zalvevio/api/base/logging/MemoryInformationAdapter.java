package com.zalvevio.api.base.logging;

import java.io.IOException;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MemoryInformationPort}.
 * Uses JMX to retrieve the heap memory usage of the GX server, and reads the cgroup memory files
 * to retrieve the memory usage of the Docker container.
 * The URL of the JMX service that will be used to establish a connection can be set by setting the system property specified by
 * SKY_GX_MEMORY_JMX_URL_PROPERTY.
 */
public class MemoryInformationAdapter implements MemoryInformationPort, AutoCloseable {

    private static final String SKY_GX_MEMORY_JMX_URL_PROPERTY = "sky.gx.memory.jmx.url";
    private static final String MEM_INFO_DIR_PROPERTY = "sky.docker.meminfo.dir";
    private static final String DEFAULT_MEM_INFO_DIR = "/sys/fs/cgroup/memory/";

    private static final String USAGE_IN_BYTES_FILE = "memory.usage_in_bytes";
    private static final String LIMIT_IN_BYTES_FILE = "memory.limit_in_bytes";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * An empty host in the RMI URL means the local host, on port 7781.
     */
    private static final String DEFAULT_JMX_URL = "service:jmx:rmi:///jndi/rmi://:7781/jmxrmi";
    /**
     * Read once per instance; changing the property later affects only new adapters.
     */
    private final String url = System.getProperty(SKY_GX_MEMORY_JMX_URL_PROPERTY, DEFAULT_JMX_URL);
    private JMXConnector jmxc;

    // package visibility so it can only be created within this package
    MemoryInformationAdapter() {
    }

    /**
     * Connects lazily and reuses the connector. If connecting throws, jmxc stays null, so the next
     * call retries; a failed lookup closes and drops the connector, so the next call reconnects.
     */
    private MBeanServerConnection getServerConnection() throws IOException {
        if (jmxc == null) {
            final JMXServiceURL serviceURL = new JMXServiceURL(url);
            jmxc = JMXConnectorFactory.connect(serviceURL, null);
        }
        return jmxc.getMBeanServerConnection();
    }

    /**
     * Failures are logged, not thrown; jmxc is cleared, so a later call connects anew.
     */
    @Override
    public void close() {
        try {
            if (jmxc != null) {
                jmxc.close();
            }
        } catch(IOException e) {
            logger.warn("JMXConnector close failed", e);
        } finally {
            jmxc = null;
        }
    }

    @Override
    public UsageStat retrieveGxServerMemoryUsage() {
        final MemoryUsage mem = getJavaMemoryUsage();
        if (mem == null) {
            return null;
        } else {
            return new UsageStat(mem.getUsed(), mem.getMax());
        }
    }

    private MemoryUsage getJavaMemoryUsage() {
        try {
            // Only heap usage is read. MemoryUsage reports max as -1 when undefined, which gives
            // an invalid UsageStat.
            final Object o = getServerConnection().getAttribute(new ObjectName("java.lang:type=Memory"),
                    "HeapMemoryUsage");
            return MemoryUsage.from((CompositeData) o);
        } catch (Exception e) {// Not parsing the exception anyway, so sinking parent types here will not hurt...
            logger.info("Retrieve GX server memory info", e);
            close();
            return null;
        }
    }

    @Override
    public UsageStat retrieveDockerContainerMemoryUsage() {
        try {
            // Only IOException maps to null; parse or empty-file errors from loadByteCount
            // propagate.
            return loadCgroupMemInfoFromDisk();
        } catch (IOException e) {
            return null;
        }
    }

    private static UsageStat loadCgroupMemInfoFromDisk() throws IOException {
        // The directory property is read on each call, so it can change at runtime.
        final Path path = Paths.get(System.getProperty(MEM_INFO_DIR_PROPERTY, DEFAULT_MEM_INFO_DIR));
        long usageInBytes = loadByteCount(path.resolve(USAGE_IN_BYTES_FILE));
        long limitInBytes = loadByteCount(path.resolve(LIMIT_IN_BYTES_FILE));
        return new UsageStat(usageInBytes, limitInBytes);
    }

    private static long loadByteCount(Path path) throws IOException {
        // Only the first line is parsed. An empty file throws IndexOutOfBoundsException and
        // non-numeric text throws NumberFormatException.
        return Long.parseLong(  Files.readAllLines(path).get(0)  );
    }
}
