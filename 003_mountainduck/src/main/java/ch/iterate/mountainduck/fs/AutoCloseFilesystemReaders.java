/*
 * Holds one open read strategy per filesystem cache reference in a cache2k cache and closes each
 * strategy when its entry expires. Each strategy computes its own idle period for the bookmark.
 * put stores a strategy with a fresh deadline, and get and noop push that deadline forward, so an
 * entry stays only as long as it keeps being touched. onEntryExpired closes readers that went
 * idle. close and clear instead close every reader still present and then shut the cache down.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.io.ReadStrategy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheClosedException;
import org.cache2k.CacheEntry;
import org.cache2k.event.CacheEntryExpiredListener;

public class AutoCloseFilesystemReaders implements FilesystemReaders,
                                                   CacheEntryExpiredListener<FilesystemCacheReference, ReadStrategy> {
    private static final Logger log = LogManager.getLogger(AutoCloseFilesystemReaders.class.getName());

    /**
     * Each entry carries an absolute expiry time in milliseconds since the epoch, which put, get
     * and noop set explicitly.
     */
    private final Cache<FilesystemCacheReference, ReadStrategy> cache;

    private final Host bookmark;

    public AutoCloseFilesystemReaders(final Host bookmark) {
        this.bookmark = bookmark;
        // A timer lag of zero together with sharp expiry makes an entry expire at its exact
        // deadline rather than some time later, so the listener runs promptly. The policy covers
        // inserts that set no expiry time themselves. Example: expiry returning 30000 at time t
        // gives a deadline of t + 30000 ms.
        this.cache = Cache2kBuilder.of(FilesystemCacheReference.class, ReadStrategy.class)
            .expiryPolicy((key, value, startTime, currentEntry) -> {
                final ReadStrategy reader = value;
                return System.currentTimeMillis() + reader.expiry(bookmark);
            }).timerLag(0L, TimeUnit.MILLISECONDS)
            .sharpExpiry(true)
            .addListener(this)
            .build();
    }

    @Override
    public void put(final FilesystemCacheReference reference, final ReadStrategy strategy) {
        // Value and deadline are set in one atomic mutation, so a present entry is replaced and
        // its timer restarted. The strategy being replaced is not closed here.
        cache.mutate(reference, entry -> {
            entry.setValue(strategy);
            entry.setExpiryTime(System.currentTimeMillis() + strategy.expiry(bookmark));
        });
    }

    @Override
    public boolean contains(final FilesystemCacheReference file) {
        // Checks presence only and, unlike get, leaves the deadline where it is.
        return cache.containsKey(file);
    }

    @Override
    public ReadStrategy get(final FilesystemCacheReference reference) {
        // Reads the value and extends the deadline in one atomic step. For an absent reference the
        // value is null, no expiry is set and null is returned.
        return cache.invoke(reference, entry -> {
            final ReadStrategy strategy = entry.getValue();
            if(null != strategy) {
                entry.setExpiryTime(System.currentTimeMillis() + strategy.expiry(bookmark));
            }
            return strategy;
        });
    }

    @Override
    public ReadStrategy remove(FilesystemCacheReference reference) {
        // The strategy is fetched before removal so it can be returned. It is not closed here, so
        // closing it is up to the caller.
        final ReadStrategy strategy = cache.get(reference);
        log.warn("Remove reader {} for {}", strategy, reference);
        cache.remove(reference);
        return strategy;
    }

    @Override
    public Set<FilesystemCacheReference> keySet() {
        return cache.asMap().keySet();
    }

    @Override
    public void clear() {
        this.close();
    }

    public void close() {
        // CacheClosedException from iterating or closing an already closed cache is swallowed, so
        // calling close or clear twice does nothing the second time.
        try {
            for(CacheEntry<FilesystemCacheReference, ReadStrategy> entry : cache.entries()) {
                final ReadStrategy reader = entry.getValue();
                final Path file = entry.getKey().getFile();
                log.debug("Close reader {} for file {}", reader, file);
                // A failure closing one reader is logged and the loop goes on, so the remaining
                // readers are still closed before the cache itself.
                try {
                    reader.close(file);
                }
                catch(BackgroundException e) {
                    log.warn(String.format("Failure %s closing reader %s for file %s", e, reader, file));
                }
            }
            cache.close();
        }
        catch(CacheClosedException e) {
            // Ignoring if already closed
        }
    }

    @Override
    public Collection<ReadStrategy> list() {
        return cache.asMap().values();
    }

    @Override
    public Set<Map.Entry<FilesystemCacheReference, ReadStrategy>> entrySet() {
        return cache.asMap().entrySet();
    }

    @Override
    public boolean isEmpty() {
        return cache.asMap().isEmpty();
    }

    @Override
    public void noop(final FilesystemCacheReference reference) {
        // Same deadline refresh as get, without returning the value. A missing reference gets no
        // expiry set.
        cache.mutate(reference, entry -> {
            final ReadStrategy strategy = entry.getValue();
            if(null != strategy) {
                entry.setExpiryTime(System.currentTimeMillis() + strategy.expiry(bookmark));
            }
        });
    }

    @Override
    public void onEntryExpired(Cache<FilesystemCacheReference, ReadStrategy> cache, CacheEntry<FilesystemCacheReference, ReadStrategy> entry) throws Exception {
        // cache2k calls this once an entry's deadline passes and the entry leaves the cache, so
        // its reader is closed here. A close failure is only logged.
        final ReadStrategy reader = entry.getValue();
        final Path file = entry.getKey().getFile();
        log.warn("Close reader {} for file {}", reader, file);
        try {
            reader.close(file);
        }
        catch(BackgroundException e) {
            log.warn("Failure {} closing reader {} for file {}", e, reader, file);
        }
    }
}
