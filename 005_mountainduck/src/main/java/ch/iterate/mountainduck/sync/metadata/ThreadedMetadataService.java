/*
 * Wraps another MetadataService so that writes and deletes are queued onto a background pool and
 * the caller does not wait. Each queued change is recorded in a per-file pending map until its
 * proxy call finishes. A delete is recorded as a null value. read answers from that map when it
 * holds a value; otherwise it calls flush, which blocks until the file has no pending keys, and
 * then reads from the proxy. One lock guards the pending maps and the flushed condition, and each
 * finished task signals the condition so flush can re-check.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;

import com.dd.plist.NSDictionary;
import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ThreadedMetadataService implements MetadataService<NSDictionary> {
    private static final Logger log = Logger.getLogger(ThreadedMetadataService.class.getName());

    private final MetadataService<NSDictionary> proxy;
    /**
     * Created with a size argument of 1; each task holds its worker until the proxy's own future
     * completes.
     */
    private final ThreadPool pool = ThreadPoolFactory.get("metadata", 1);

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled after every queued write or delete finishes, whether or not it succeeded.
     */
    private final Condition flushed = lock.newCondition();

    /**
     * Per file, the keys whose write or delete has been queued but has not finished, with null
     * standing for a delete; the inner maps are changed only under lock.
     */
    private final Map<Local, Map<MetadataStorage.Key, NSDictionary>> pending = new ConcurrentHashMap<>();

    public ThreadedMetadataService(final MetadataService<NSDictionary> proxy) {
        this.proxy = proxy;
    }

    @Override
    public void flush(final Local file) {
        lock.lock();
        try {
            Map<MetadataStorage.Key, NSDictionary> p;
            // Re-checks at least once a second, so a missed signal only delays the loop;
            // interrupts do not end the wait.
            while(!(p = pending.getOrDefault(file, Collections.emptyMap())).isEmpty()) {
                log.warn(String.format("Await flush of %d writes to metadata storage", p.size()));
                Uninterruptibles.awaitUninterruptibly(flushed, Duration.ofSeconds(1));
                // Drops the emptied inner map so the outer map does not keep an entry for a file
                // with no pending keys.
                if(p.isEmpty()) {
                    pending.remove(file);
                }
            }
            if(log.isTraceEnabled()) {
                log.trace(String.format("No more pending writes for %s", file));
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        lock.lock();
        try {
            // Reuses the file's existing map so other pending keys stay; a second write to the
            // same key replaces the pending value, and read returns the newer one.
            final Map<MetadataStorage.Key, NSDictionary> values = pending.getOrDefault(file, new HashMap<>());
            values.put(key, dictionary);
            if(log.isDebugEnabled()) {
                log.debug(String.format("Set %s=%s in pending for %s", key, dictionary, file));
            }
            // Needed when getOrDefault returned a fresh map that is not yet in pending.
            pending.put(file, values);
        }
        finally {
            lock.unlock();
        }
        return pool.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // The finally block below runs even when the proxy write fails, so flush never
                    // waits on a failed write.
                    return proxy.write(file, key, dictionary).get();
                }
                finally {
                    lock.lock();
                    try {
                        final Map<MetadataStorage.Key, NSDictionary> values = pending.getOrDefault(file, Collections.emptyMap());
                        // Removes the key only while it still holds this write's value, so a newer
                        // queued write for the same key stays pending.
                        if(values.get(key) == dictionary) {
                            values.remove(key);
                        }
                        // Wakes every flush waiter even when the key stayed pending; each
                        // re-checks in its own loop.
                        flushed.signalAll();
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
        });
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        NSDictionary v;
        // A pending null from a queued delete is treated as absent and falls through to flush and
        // then the proxy.
        if((v = pending.getOrDefault(file, Collections.emptyMap()).get(key)) != null) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Return %s=%s from pending for %s", key, v, file));
            }
            return v;
        }
        // Wait for pending writes to reach disk first
        this.flush(file);
        return proxy.read(file, key);
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        lock.lock();
        try {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Nullify %s in pending for %s", key, file));
            }
            final Map<MetadataStorage.Key, NSDictionary> values = pending.getOrDefault(file, new HashMap<>());
            // Null marks the key as pending removal, so read waits through flush instead of
            // returning an old value.
            values.put(key, null);
            pending.put(file, values);
        }
        finally {
            lock.unlock();
        }
        return pool.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    return proxy.delete(file, key).get();
                }
                finally {
                    lock.lock();
                    try {
                        final Map<MetadataStorage.Key, NSDictionary> values = pending.getOrDefault(file, Collections.emptyMap());
                        values.remove(key);
                        flushed.signalAll();
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // Shuts down only the worker pool; the proxy is not closed here.
        pool.shutdown(true);
    }
}
