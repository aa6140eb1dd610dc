/*
 * Reads a path's attributes through the inherited worker unless a fresh copy is already on the
 * path, and stamps each fresh read with the current time in a custom property. On cleanup it swaps
 * the cached path for one carrying the new attributes when the comparison service reports a
 * difference. isCached decides whether to skip the read: paths held by the temporary file marker
 * are always skipped. Otherwise a stamped path is reused only while caching is enabled and the
 * stamp plus expiry has not yet passed. Set withCache and withCacheExpiry before run, since
 * isCached reads both fields.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.synchronization.ComparisonService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemCachingAttributesWorker extends FilesystemAttributesWorker {
    private static final Logger log = LogManager.getLogger(FilesystemCachingAttributesWorker.class.getName());

    private final FilesystemOperations<?> fs;
    private final FilesystemCache cache;
    private final Path file;

    private static final String TIMESTAMP_PROPERTY = "Worker Timestamp";
    private final TemporaryFileMarker marker;

    /**
     * Off by default, so without withCache(true) only marker-held paths skip the read.
     */
    private Boolean caching = false;
    /**
     * The default of -1 ms makes a stamp expire at once: a stamp of 1000 checked at 1000 gives 999
     * < 1000.
     */
    private Long expiry = -1L;

    public FilesystemCachingAttributesWorker(final FilesystemOperations<?> fs, final FilesystemCache cache,
                                             final Path file, final TemporaryFileMarker marker) {
        super(file);
        this.fs = fs;
        this.cache = cache;
        this.file = file;
        this.marker = marker;
    }

    @Override
    public PathAttributes run(final Session<?> session) throws BackgroundException {
        if(this.isCached()) {
            log.warn(String.format("Skip reading attributes for %s", file));
            // Returns the attributes already on the path without contacting the server, so no new
            // stamp is added.
            return file.attributes();
        }
        // Stored as a decimal string, which isCached parses back with Long.valueOf.
        return super.run(session).withCustom(TIMESTAMP_PROPERTY, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void cleanup(final PathAttributes result) {
        // An EMPTY result leaves the cache untouched.
        if(!PathAttributes.EMPTY.equals(result)) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Swap cache for %s", file));
            }
            // Cache read attributes
            switch(fs.getFeature(ComparisonService.class).compare(file.isFile() ? AbstractPath.Type.file : AbstractPath.Type.directory,
                file.attributes(), result)) {
                case equal:
                    break;
                default:
                    cache.swap(file, file.withAttributes(result));
                    break;
            }
        }
    }

    public FilesystemCachingAttributesWorker withCache(final boolean caching) {
        this.caching = caching;
        return this;
    }

    public FilesystemCachingAttributesWorker withCacheExpiry(final long millis) {
        this.expiry = millis;
        return this;
    }

    protected boolean isCached() {
        // short-cut recently updated files
        if(marker.contains(file)) {
            return true;
        }
        if(this.caching && file.attributes().getCustom().containsKey(TIMESTAMP_PROPERTY)) {
            final Long timestamp = Long.valueOf(file.attributes().getCustom().get(TIMESTAMP_PROPERTY));
            // Example: a stamp of 10000 with an expiry of 5000 stays cached until the clock passes
            // 15000, after which this returns false.
            if(timestamp + expiry < System.currentTimeMillis()) {
                if(log.isInfoEnabled()) {
                    log.info(String.format("Cache for %s from %d expired", file, timestamp));
                }
                return false;
            }
            return true;
        }
        return false;
    }
}
