/*
 * Selects cached files whose last access lies further back than a retention period, keeping at
 * most a chunk-sized set of the oldest among them. visit compares each file's stored last-access
 * timestamp with now minus the retention days and offers older files to a bounded set ordered by
 * last access; finish copies that set into the result. Candidates accumulate across visits, so one
 * instance serves one indexing pass.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LastAccessLocalCacheQuotaStrategy implements LocalCacheQuotaStrategy {
    private static final Logger log = LogManager.getLogger(LastAccessLocalCacheQuotaStrategy.class.getName());

    private final Collection<Path> candidates;

    /**
     * Retention in days; files accessed within this many days before now are never candidates.
     */
    private final long retention;

    private final MetadataService<Path> metadata;

    public LastAccessLocalCacheQuotaStrategy(final MetadataService<Path> metadata) {
        this(PreferencesFactory.get().getLong("fs.sync.cache.indexer.strategy.chunksize"),
                PreferencesFactory.get().getLong("fs.sync.cache.indexer.strategy.lru.retention.days"), metadata);
    }

    public LastAccessLocalCacheQuotaStrategy(final long chunkSize, final long retention, final MetadataService<Path> metadata) {
        this.retention = retention;
        this.metadata = metadata;
        // When full, the bounded set drops its last entry, the most recently accessed, so it ends
        // up holding the chunkSize least recently accessed files; the synchronized wrapper
        // serializes concurrent adds.
        candidates = Collections.synchronizedCollection(new LimitedTreeSet<Path>(chunkSize, new LastAccessComparator(metadata)));
    }

    private static final class LastAccessComparator implements Comparator<Path> {

        private final MetadataService<Path> metadata;

        public LastAccessComparator(final MetadataService<Path> metadata) {
            this.metadata = metadata;
        }

        /**
         * Ties on last access are ordered by absolute path, so the tree set keeps files that share
         * the same timestamp.
         */
        @Override
        public int compare(final Path p1, final Path p2) {
            // Reads metadata for both paths on every comparison, so ordering follows the
            // timestamps stored at comparison time.
            final int result = Long.compare(MetadataStorage.Key.lastaccess.toTimestamp(metadata.read(p1, MetadataStorage.Key.lastaccess)),
                    MetadataStorage.Key.lastaccess.toTimestamp(metadata.read(p2, MetadataStorage.Key.lastaccess)));
            if(result != 0) {
                return result;
            }
            return p1.getAbsolute().compareTo(p2.getAbsolute());
        }
    }

    @Override
    public void visit(final Path file) {
        long lastaccess = MetadataStorage.Key.lastaccess.toTimestamp(metadata.read(file, MetadataStorage.Key.lastaccess));
        // Example: with a retention of 30, a file last accessed 31 days ago falls below the
        // threshold and becomes a candidate, while one accessed 29 days ago is ignored.
        long threshold = LocalDateTime.now().minusDays(retention).toInstant(ZoneOffset.UTC).toEpochMilli();
        if(lastaccess < threshold) {
            // add returns false when the file is already present, or when the set is full and the
            // file is not older than the newest kept entry.
            if(candidates.add(file)) {
                log.debug("Adding {} with last access {} and threshold {} to list of candidates", file,
                        lastaccess, threshold);
            }
        }
    }

    @Override
    public AttributedList<Path> finish() {
        final AttributedList<Path> result = new AttributedList<>();
        result.addAll(candidates);
        log.debug("Collected {} files to purge", result.size());
        return result;
    }
}
