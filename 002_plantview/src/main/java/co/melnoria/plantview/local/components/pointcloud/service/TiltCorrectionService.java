/*
 * Caches tilt corrections per project partition and per scan, so each scan version is estimated
 * with a point cloud reader only once. Both lookups first consult the cache, which can also
 * trigger a sweep of idle entries. On a miss they estimate with a given or newly opened reader and
 * store the result. An entry expires once it goes unread for longer than the ttl, and a changed
 * checksum gives a new key. A failed estimate returns TiltCorrection.NONE without caching it, so
 * the next call tries again.
 */
package co.melnoria.plantview.local.components.pointcloud.service;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.pointcloud.reader.TiltCorrection;
import co.melnoria.projects.domain.BucketElement;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Per-partition cache of the tilt correction estimated for each scan.
 * <p>Each scan is remembered until its checksum changes or the ttl elapses:
 * {@code viinplan.tilt_correction.cache.ttl} expressed in minutes (1440, a day, when
 * unset; {@code 0} remembers forever).
 */
@Service
public class TiltCorrectionService implements InitializingBean {

    protected static final Logger logger = LoggerFactory.getLogger(TiltCorrectionService.class);

    private static final String CONFIG_CACHE_TTL = "viinplan.tilt_correction.cache.ttl";

    private static final long DEFAULT_CACHE_TTL_MINUTES = 1440L;

    /**
     * lastAccess is volatile because hits on different threads refresh it without locking and
     * sweeps read it.
     */
    private static final class Entry {

        final TiltCorrection correction;

        volatile long lastAccess;

        Entry(TiltCorrection correction, long now) {
            this.correction = correction;
            this.lastAccess = now;
        }
    }

    @Autowired
    private IOService ioService;

    @Autowired
    private EnvironmentConfiguration configuration;

    /**
     * Maps partition key to scan key to entry; inner maps are created on demand and dropped by the
     * sweep once empty.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Entry>> partitions = new ConcurrentHashMap<>();

    private long ttlMillis;

    /**
     * Earliest epoch millis of the next sweep; starting at 0 makes the first lookup sweep.
     */
    private final AtomicLong nextSweep = new AtomicLong();

    @Override
    public void afterPropertiesSet() throws Exception {
        // Negative settings are clamped to 0, which turns off both expiry and sweeping.
        this.ttlMillis = TimeUnit.MINUTES.toMillis(Math.max(0L,
                configuration.getLong(CONFIG_CACHE_TTL, DEFAULT_CACHE_TTL_MINUTES)));
        logger.info("Tilt correction cache ttl: {}", ttlMillis == 0L ? "never"
                : TimeUnit.MILLISECONDS.toMinutes(ttlMillis) + " min");
    }

    /**
     * Correction for an already-open scan.
     */
    public TiltCorrection correctionOf(ProjectMerged projectMerged, BucketElement scan, PointCloudReader reader) {
        String partitionKey = projectMerged.getPartitionKey();
        String scanKey = key(scan);
        TiltCorrection known = known(partitionKey, scanKey);
        if (known != null) {
            return known;
        }
        try {
            // The caller owns this reader and its lifetime; only IOException is handled here, so
            // runtime failures propagate.
            return remember(partitionKey, scanKey, scan,
                    TiltCorrection.estimate(reader, scan.getTruview().getCoords()));
        } catch (IOException e) {
            logger.warn("{}@{}: tilt correction not estimated, {}", partitionKey, scanKey, e.getMessage());
            return TiltCorrection.NONE;
        }
    }

    /**
     * Correction for a scan, reading the scan file only on a cache miss.
     */
    public TiltCorrection correctionOf(ProjectMerged projectMerged, BucketElement scan) {
        String partitionKey = projectMerged.getPartitionKey();
        String scanKey = key(scan);
        TiltCorrection known = known(partitionKey, scanKey);
        if (known != null) {
            return known;
        }
        Path file = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), scan);
        // Resources close in reverse order, so the permit is held until the reader has been
        // closed.
        try (FileUpdateRegistry.Permit permit = ioService.beginRead(file);
                PointCloudReader cloud = PointCloudReader.open(scan, file)) {
            return remember(partitionKey, scanKey, scan,
                    TiltCorrection.estimate(cloud, scan.getTruview().getCoords()));
        } catch (IOException | RuntimeException e) {
            logger.warn("{}@{}: tilt correction not estimated, {}", partitionKey, scanKey, e.getMessage());
            return TiltCorrection.NONE;
        }
    }

    private TiltCorrection known(String partitionKey, String scanKey) {
        long now = System.currentTimeMillis();
        sweep(now);
        ConcurrentHashMap<String, Entry> partition = partitions.get(partitionKey);
        Entry entry = partition == null ? null : partition.get(scanKey);
        if (entry == null) {
            return null;
        }
        if (expired(entry, now)) {
            // The two-argument remove drops only this exact entry, so a newer one stored meanwhile
            // by another thread survives.
            partition.remove(scanKey, entry);
            return null;
        }
        // Each hit restarts the ttl, so expiry measures idle time since the last read, not age.
        entry.lastAccess = now;
        return entry.correction;
    }

    private TiltCorrection remember(String partitionKey, String scanKey, BucketElement scan,
            TiltCorrection correction) {
        // Concurrent misses on the same key may each estimate; the last put wins.
        partitions.computeIfAbsent(partitionKey, key -> new ConcurrentHashMap<>())
                .put(scanKey, new Entry(correction, System.currentTimeMillis()));
        if (!correction.isNone()) {
            logger.info("{}@{} {}: {}", partitionKey, scanKey, scan.getName(), correction);
        }
        return correction;
    }

    /**
     * Lazy purge of expired entries, at most once every tenth of the ttl; partitions left
     * empty are removed.
     */
    private void sweep(long now) {
        long at = nextSweep.get();
        // compareAndSet lets only one thread claim each sweep window; with a ttl of 1440 minutes
        // the window is 144 minutes.
        if (ttlMillis == 0L || now < at
                || !nextSweep.compareAndSet(at, now + Math.max(1L, ttlMillis / 10L))) {
            return;
        }
        int evicted = 0;
        for (Map.Entry<String, ConcurrentHashMap<String, Entry>> partition : partitions.entrySet()) {
            for (Map.Entry<String, Entry> scan : partition.getValue().entrySet()) {
                if (expired(scan.getValue(), now) && partition.getValue().remove(scan.getKey(), scan.getValue())) {
                    evicted++;
                }
            }
            // Returning null from computeIfPresent removes the partition, with the emptiness check
            // made atomically on the current map.
            partitions.computeIfPresent(partition.getKey(),
                    (key, entries) -> entries.isEmpty() ? null : entries);
        }
        if (evicted > 0) {
            logger.debug("Tilt correction cache: {} expired entries removed", evicted);
        }
    }

    private boolean expired(Entry entry, long now) {
        // The comparison is strictly greater, so an entry read exactly ttl ago is still live.
        return ttlMillis > 0L && now - entry.lastAccess > ttlMillis;
    }

    private static String key(BucketElement scan) {
        // Because the checksum is part of the key, an updated scan misses the cache and is
        // estimated again; the old entry stays until it expires.
        return scan.getId().getProjectId() + "/" + scan.getId().getBucketHash() + "/"
                + scan.getId().getHash() + "#" + scan.getChecksum();
    }
}
