/*
 * Picks cached files to purge when the total size of visited files exceeds a limit. visit adds
 * every positive size to a running total and offers the file to a bounded set that keeps the
 * largest files. Once the total is over the limit, finish orders those kept files from least to
 * most recently accessed and takes them until their sizes cover the excess, so the least recently
 * used among the biggest files go first.
 */
package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.formatter.SizeFormatterFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SizeLimitLocalCacheQuotaStrategy implements LocalCacheQuotaStrategy {
    private static final Logger log = LogManager.getLogger(SizeLimitLocalCacheQuotaStrategy.class.getName());

    private final Collection<Path> candidates;

    private final MetadataService<Path> metadata;

    /**
     * Byte limit for the summed size of all visited files.
     */
    private final long limit;

    /**
     * Running total of every visited file, not only of the kept candidates, so finish compares the
     * whole cache against the limit.
     */
    private final AtomicLong size = new AtomicLong();

    public SizeLimitLocalCacheQuotaStrategy(final MetadataService<Path> metadata) {
        this(PreferencesFactory.get().getLong("fs.sync.cache.indexer.strategy.size.limit"),
                PreferencesFactory.get().getLong("fs.sync.cache.indexer.strategy.chunksize"), metadata);
    }

    public SizeLimitLocalCacheQuotaStrategy(final long limit, final long chunkSize, final MetadataService<Path> metadata) {
        this.limit = limit;
        this.metadata = metadata;
        // The size comparator is descending, so the bounded set drops its smallest entry when full
        // and keeps the chunkSize largest files.
        candidates = Collections.synchronizedCollection(new LimitedTreeSet<Path>(chunkSize, new FilesizeComparator()));
    }

    private static final class FilesizeComparator implements Comparator<Path> {
        @Override
        public int compare(final Path p1, final Path p2) {
            return -Long.compare(p1.attributes().getSize(), p2.attributes().getSize());
        }
    }

    @Override
    public void visit(final Path file) {
        // Zero-size files would free nothing, so they are neither counted nor offered.
        if(file.attributes().getSize() > 0) {
            size.addAndGet(file.attributes().getSize());
            if(candidates.add(file)) {
                log.debug("Adding {} to list of candidates", file);
            }
        }
    }

    @Override
    public AttributedList<Path> finish() {
        log.info("Calculated cache size is {} with a limit of {} bytes", SizeFormatterFactory.get().format(size.get()), limit);
        final AttributedList<Path> result = new AttributedList<>();
        if(size.get() > limit) {
            // Sort accesses from least access to most
            List<Path> lru = candidates.stream().sorted(new java.util.Comparator<Path>() {
                @Override
                public int compare(final Path p1, final Path p2) {
                    return Long.compare(MetadataStorage.Key.lastaccess.toTimestamp(metadata.read(p1, MetadataStorage.Key.lastaccess)),
                            MetadataStorage.Key.lastaccess.toTimestamp(metadata.read(p2, MetadataStorage.Key.lastaccess)));
                }
            }).collect(Collectors.toList());
            // Example: a total of 120 bytes with a limit of 100 means 20 must go; candidates of
            // 15, 10 and 30 bytes in last-access order give 15 (not over 20), then 25, which ends
            // the loop after two files.
            long tofreeup = size.get() - limit;
            log.debug("Collecting files to free up {}", SizeFormatterFactory.get().format(tofreeup));
            long freeup = 0L;
            for(Path p : lru) {
                result.add(p);
                freeup += p.attributes().getSize();
                // Stops only once strictly more than the excess has been freed; if the candidates
                // together free less, all of them are returned.
                if(freeup > tofreeup) {
                    // Freed up enough space
                    break;
                }
            }
            log.info("Collected {} files which will free up {} bytes", result.size(), SizeFormatterFactory.get().format(freeup));
            return result;
        }
        log.info("No cache purging necessary with size {} and limit of {}", SizeFormatterFactory.get().format(size.get()), limit);
        return result;
    }
}
