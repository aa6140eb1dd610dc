/*
 * Keeps one open write strategy per filesystem cache reference in a cache2k cache whose entries
 * expire after an idle period computed by each strategy for the bookmark. When an entry expires,
 * its writer is closed. Storing a writer through put, or touching it through get or noop, sets its
 * deadline to now plus that period, giving a sliding timeout. onEntryExpired handles writers that
 * went idle. close and clear close all remaining writers and then the cache.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.io.WriteStrategy;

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

public class AutoCloseFilesystemWriters implements FilesystemWriters,
                                                   CacheEntryExpiredListener<FilesystemCacheReference, WriteStrategy> {
    private static final Logger log = LogManager.getLogger(AutoCloseFilesystemWriters.class.getName());

    /**
     * Entries hold an absolute deadline in epoch milliseconds, set explicitly on put, get and noop
     * rather than only by the builder policy.
     */
    private final Cache<FilesystemCacheReference, WriteStrategy> cache;

    private final Host bookmark;

    public AutoCloseFilesystemWriters(final Host bookmark) {
        this.bookmark = bookmark;
        // Sharp expiry with zero timer lag fires the expiry listener at the deadline itself.
        // Example: a writer whose expiry returns 60000 stored at time t is closed at about t +
        // 60000 ms unless touched first.
        this.cache = Cache2kBuilder.of(FilesystemCacheReference.class, WriteStrategy.class)
            .expiryPolicy((key, value, startTime, currentEntry) -> {
                final WriteStrategy writer = value;
                return System.currentTimeMillis() + writer.expiry(bookmark);
            })
            .timerLag(0L, TimeUnit.MILLISECONDS)
            .sharpExpiry(true)
            .addListener(this)
            .build();
    }

    @Override
    public void put(final FilesystemCacheReference reference, final WriteStrategy strategy) {
        // Sets the value and restarts its timer atomically. Any writer previously stored for this
        // reference is replaced without being closed.
        cache.mutate(reference, entry -> {
            entry.setValue(strategy);
            entry.setExpiryTime(System.currentTimeMillis() + strategy.expiry(bookmark));
        });
    }

    @Override
    public boolean contains(final FilesystemCacheReference reference) {
        // Presence test only; the deadline is not extended.
        return cache.containsKey(reference);
    }

    @Override
    public WriteStrategy get(final FilesystemCacheReference reference) {
        // Atomically returns the writer and extends its deadline. An absent reference yields null
        // and no expiry is set.
        return cache.invoke(reference, entry -> {
            final WriteStrategy strategy = entry.getValue();
            if(null != strategy) {
                entry.setExpiryTime(System.currentTimeMillis() + strategy.expiry(bookmark));
            }
            return strategy;
        });
    }

    @Override
    public WriteStrategy remove(final FilesystemCacheReference reference) {
        // Looked up first so the writer can be handed back; removing it does not close it.
        final WriteStrategy strategy = cache.get(reference);
        log.warn("Remove writer {} for {}", strategy, reference);
        cache.remove(reference);
        return strategy;
    }

    @Override
    public Collection<WriteStrategy> list() {
        return cache.asMap().values();
    }

    @Override
    public Set<FilesystemCacheReference> keySet() {
        return cache.asMap().keySet();
    }

    @Override
    public Set<Map.Entry<FilesystemCacheReference, WriteStrategy>> entrySet() {
        return cache.asMap().entrySet();
    }

    public void close() {
        // An already closed cache raises CacheClosedException, which is ignored so repeated close
        // or clear calls have no further effect.
        try {
            for(CacheEntry<FilesystemCacheReference, WriteStrategy> entry : cache.entries()) {
                final WriteStrategy writer = entry.getValue();
                final Path file = entry.getKey().getFile();
                log.debug("Close writer {} for file {}", writer, file);
                // Each close failure is logged and skipped, so one failing writer does not stop
                // the others or the cache shutdown.
                try {
                    writer.close(file);
                }
                catch(BackgroundException e) {
                    log.warn(String.format("Failure %s closing writer %s for file %s", e, writer, file));
                }
            }
            cache.close();
        }
        catch(CacheClosedException e) {
            // Ignoring if already closed
        }
    }

    @Override
    public void clear() {
        this.close();
    }

    @Override
    public boolean isEmpty() {
        return cache.asMap().isEmpty();
    }

    @Override
    public void noop(final FilesystemCacheReference reference) {
        // Extends the deadline like get but returns nothing. An absent reference stays absent.
        cache.mutate(reference, entry -> {
            final WriteStrategy writer = entry.getValue();
            if(null != writer) {
                entry.setExpiryTime(System.currentTimeMillis() + writer.expiry(bookmark));
            }
        });
    }


    @Override
    public void onEntryExpired(Cache<FilesystemCacheReference, WriteStrategy> cache, CacheEntry<FilesystemCacheReference, WriteStrategy> entry) throws Exception {
        // Invoked by cache2k when an entry's deadline passes. The writer is closed as it leaves
        // the cache, and a failure is logged, not rethrown.
        final WriteStrategy writer = entry.getValue();
        final Path file = entry.getKey().getFile();
        log.warn("Close writer {} for file {}", writer, file);
        try {
            writer.close(file);
        }
        catch(BackgroundException e) {
            log.warn("Failure {} closing writer {} for file {}", e, writer, file);
        }
    }
}
