/*
 * Samples container and JVM heap memory plus two disk partitions through the memory and disk
 * ports, keeping the latest reading of each and a running peak for the two memory figures.
 * Sampling happens in run, driven either by a Timer created in start or directly by usageReport,
 * which samples once and then formats all four readings as text. Every field starts as an invalid
 * UsageStat, so the report prints an unavailable line for any source that has not yet given a
 * valid sample.
 */
package com.zalvevio.api.base.logging;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ExecutionInformationContinuousRetriever implements AutoCloseable {

    /**
     * Peaks are folded with UsageStat.max: from the initial -1/-1, a first sample of 300 used of
     * 1000 gives 300/1000, and a later 200/1000 keeps 300 used but takes the newer limit.
     */
    private UsageStat maxDockerMemoryUsage = new UsageStat(), maxJavaMemoryUsage = new UsageStat();
    private UsageStat lastDockerMemoryUsage = new UsageStat(), lastJavaMemoryUsage = new UsageStat();
    private UsageStat lastDockerDiskUsage = new UsageStat(), lastDataDiskUsage = new UsageStat();

    /**
     * Read only when start schedules the timer, so a change made while running takes effect only
     * after stop and start; Timer.schedule rejects a period of zero or less.
     */
    Duration interval = Duration.ofSeconds(10);

    final MemoryInformationPort meminfo;
    final DiskInformationPort diskinfo;

    private Timer timer;

    /**
     * Accepts any port implementations; newInstance supplies the default adapters built from the
     * two partition paths.
     */
    protected ExecutionInformationContinuousRetriever(MemoryInformationPort memoryInformationPort,
                                                      DiskInformationPort diskInformationPort) {
        this.meminfo = memoryInformationPort;
        this.diskinfo = diskInformationPort;
    }

    public static ExecutionInformationContinuousRetriever newInstance(Path dockerPath, Path dataPath) {
        return new ExecutionInformationContinuousRetriever(new MemoryInformationAdapter(), new DiskInformationAdapter(dockerPath, dataPath));
    }

    public Duration getInterval() {
        return interval;
    }

    public void setInterval(Duration interval) {
        Objects.requireNonNull(interval);
        this.interval = interval;
    }
    public UsageStat getMaxDockerMemoryUsage() {
        return maxDockerMemoryUsage;
    }
    public UsageStat getMaxJavaMemoryUsage() {
        return maxJavaMemoryUsage;
    }
    public UsageStat getLastDockerMemoryUsage() {
        return lastDockerMemoryUsage;
    }
    public UsageStat getLastJavaMemoryUsage() {
        return lastJavaMemoryUsage;
    }
    public UsageStat getLastDockerDiskUsage() {
        return lastDockerDiskUsage;
    }
    public UsageStat getLastDataDiskUsage() {
        return lastDataDiskUsage;
    }

    @SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
    public static Path getDefaultDockerRootPath() {
        return Paths.get("/");
    }

    @SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
    public static Path getDefaultDataRootPath() {
        return Paths.get("/sky/jobtmp");
    }

    /**
     * Null or invalid memory samples are skipped, keeping the previous last and peak values. For
     * disk, only null is skipped, so an invalid adapter result replaces the last value and is
     * reported as unavailable. Synchronized, since the timer and usageReport both sample.
     */
    synchronized void run() {
        final UsageStat dockerMemUse = meminfo.retrieveDockerContainerMemoryUsage();
        final UsageStat gxMemUse = meminfo.retrieveGxServerMemoryUsage();
        if (dockerMemUse != null && dockerMemUse.isValid()) {
            lastDockerMemoryUsage = dockerMemUse;
            maxDockerMemoryUsage = maxDockerMemoryUsage.max(dockerMemUse);
        }
        if (gxMemUse != null && gxMemUse.isValid()) {
            lastJavaMemoryUsage = gxMemUse;
            maxJavaMemoryUsage = maxJavaMemoryUsage.max(gxMemUse);
        }
        UsageStat dockerDiskUsage = diskinfo.getDockerDiskUsage();
        UsageStat dataDiskUsage = diskinfo.getDataDiskUsage();
        if (dockerDiskUsage != null) {
            lastDockerDiskUsage = dockerDiskUsage;
        }
        if (dataDiskUsage != null) {
            lastDataDiskUsage = dataDiskUsage;
        }
    }

    private static String memoryToHumanForm(UsageStat current, UsageStat max) {
        // The first figure comes from the latest sample, while the peak and the limit both come
        // from the max stat, whose limit is that of the latest valid sample merged into it.
        return "MEM USAGE / MAX USAGE / LIMIT: " + UsageStat.toHumanForm(current.getUsed()) + " / "
                + UsageStat.toHumanForm(max.getUsed()) + " / "
                + UsageStat.toHumanForm(max.getLimit());
    }

    private static String diskToHumanForm(UsageStat current) {
        return "DISK USAGE / TOTAL: " + UsageStat.toHumanForm(current.used) + " / "
                + UsageStat.toHumanForm(current.limit);
    }

    public synchronized String usageReport() {
        // Sampling first keeps the report current even if start was never called; run locks the
        // same object and the lock is reentrant, so this nested call does not block.
        run(); //Use to update values
        final StringBuilder s = new StringBuilder();
        if (getLastDockerMemoryUsage().isValid()) {
            s.append("Docker ");
            s.append(memoryToHumanForm(getLastDockerMemoryUsage(), getMaxDockerMemoryUsage()));
            s.append("\n");
        } else {
            s.append("Docker memory usage unavailable\n");
        }
        if (getLastJavaMemoryUsage().isValid()) {
            s.append("GX java ");
            s.append(memoryToHumanForm(getLastJavaMemoryUsage(), getMaxJavaMemoryUsage()));
            s.append("\n");
        } else {
            s.append("GX server java unavailable\n");
        }
        // A disk adapter that failed stores an invalid stat here, so this branch reports the disk
        // as unavailable rather than showing an older reading.
        if (lastDockerDiskUsage.isValid()) {
            s.append("Docker ");
            s.append(diskToHumanForm(lastDockerDiskUsage));
            s.append("\n");
        } else {
            s.append("Docker disk usage unavailable\n");
        }
        if (lastDataDiskUsage.isValid()) {
            s.append("Data ");
            s.append(diskToHumanForm(lastDataDiskUsage));
            s.append("\n");
        } else {
            s.append("Data disk usage unavailable\n");
        }
        return s.toString();
    }

    public synchronized void start() {
        // A second start while a timer exists does nothing, so it neither restarts sampling nor
        // applies a new interval.
        if (this.timer == null) {
            // A cancelled Timer cannot schedule again, so each start builds a fresh one.
            final Timer timer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    ExecutionInformationContinuousRetriever.this.run();
                }
            };
            // The first sample runs one second after start, then repeats every interval; the task
            // calls the outer run, not its own.
            timer.schedule(task, TimeUnit.SECONDS.toMillis(1), interval.toMillis());
            this.timer = timer;
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            try {
                timer.cancel();
            } finally {
                // Clearing the field even if cancel throws lets a later start create a new timer.
                timer = null;
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Only stops sampling; the ports are not closed here.
        stop();
    }
}
