/*
 * Keeps directory listings for the mount in a size-bounded PathCache. When a listing is replaced
 * or removed, or a file is deleted or moved, it closes or moves the matching content buffers.
 * Entries are matched through FilesystemCacheReference built with the protocol's case sensitivity.
 * Every mutating method takes the same reentrant lock, which lets delete call remove, and swap
 * call delete and add, while the lock is held. Directory generation counters are cleared together
 * with the cache and incremented on invalidate.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemPathCache extends PathCache implements FilesystemCache {
    private static final Logger log = LogManager.getLogger(FilesystemPathCache.class.getName());

    private final FilesystemWriters writers;
    private final FilesystemReaders readers;
    private final Protocol.Case sensitivity;
    private final FilesystemBuffers buffers;
    private final TemporaryFileMarker temporary;
    /**
     * Generation counters per directory. They are incremented on invalidate and dropped when a
     * directory or the whole cache is removed.
     */
    private final FilesystemDirectoryGenerations timestamps;

    private final ReentrantLock lock = new ReentrantLock();

    public FilesystemPathCache(final Protocol.Case sensitivity,
                               final FilesystemBuffers buffers,
                               final FilesystemWriters writers, final FilesystemReaders readers,
                               final TemporaryFileMarker temporary,
                               final FilesystemDirectoryGenerations timestamps) {
        // The capacity comes from the browser.cache.size preference.
        this(sensitivity, buffers, writers, readers, temporary, timestamps,
                PreferencesFactory.get().getInteger("browser.cache.size"));
    }

    public FilesystemPathCache(final Protocol.Case sensitivity,
                               final FilesystemBuffers buffers,
                               final FilesystemWriters writers, final FilesystemReaders readers,
                               final TemporaryFileMarker temporary,
                               final FilesystemDirectoryGenerations timestamps,
                               final int size) {
        super(size);
        this.sensitivity = sensitivity;
        this.buffers = buffers;
        this.writers = writers;
        this.readers = readers;
        this.temporary = temporary;
        this.timestamps = timestamps;
    }

    @Override
    public FilesystemCacheReference reference(Path file) {
        return new FilesystemCacheReference(file, sensitivity);
    }

    @Override
    public void lock(final Object sender) {
        log.debug("Aquire lock for {}", sender);
        // Reentrant use: nested calls such as delete from swap lock again, so their unlock leaves
        // the outer call holding the lock.
        lock.lock();
        log.debug("Lock aquired for {}", sender);
    }

    @Override
    public void unlock(final Object sender) {
        log.debug("Release lock for {}", sender);
        // ReentrantLock.unlock throws IllegalMonitorStateException when the current thread does
        // not hold the lock. This check turns such a call into a no-op instead.
        if(lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public AttributedList<Path> find(final Path directory) {
        // Reads without taking the lock.
        return super.get(directory);
    }

    @Override
    public AttributedList<Path> put(final Path directory, final AttributedList<Path> children) {
        this.lock(this);
        try {
            // A stale update is put back out, so the newer previous list stays in the cache and
            // is returned to the caller.
            final AttributedList<Path> previous = super.put(directory, children);
            if(null != previous && previous.attributes().getTimestamp() > children.attributes().getTimestamp()) {
                log.warn("Discard update for directory {} with newer cached contents found", directory);
                super.put(directory, previous);
                return previous;
            }
            log.debug("Override cache for {}", directory);
            // Only files in the replaced listing lose their buffer. Directories, temporary files
            // and files with an open writer or reader keep theirs.
            if(null != previous) {
                for(Path f : previous) {
                    if(temporary.contains(f)) {
                        continue;
                    }
                    if(f.isFile()) {
                        if(writers.contains(new FilesystemCacheReference(f, sensitivity))) {
                            log.warn("Skip closing buffer for file {} with open writer", f);
                            continue;
                        }
                        if(readers.contains(new FilesystemCacheReference(f, sensitivity))) {
                            log.warn("Skip closing buffer for file {} with open reader", f);
                            continue;
                        }
                        buffers.remove(new FilesystemCacheReference(f, sensitivity)).close();
                    }
                }
            }
            return previous;
        }
        finally {
            this.unlock(this);
        }
    }

    @Override
    public AttributedList<Path> remove(final Path directory) {
        this.lock(this);
        try {
            // Every entry in the removed listing has its buffer closed unless it is marked
            // temporary, and the directory's generation counter is dropped.
            final AttributedList<Path> list = super.remove(directory);
            for(Path f : list) {
                if(temporary.contains(f)) {
                    continue;
                }
                buffers.remove(new FilesystemCacheReference(f, sensitivity)).close();
            }
            timestamps.remove(directory);
            return list;
        }
        finally {
            this.unlock(this);
        }
    }

    /**
     * Delete from cache buffers and remove from directory listing
     *
     * @param changed Changed file
     */
    @Override
    public void delete(final Path changed) {
        if(null == changed) {
            // A null path becomes an empty list, so delete(null) only takes and releases the lock
            // and changes nothing.
            this.delete(Collections.emptyList());
        }
        else {
            this.delete(Collections.singletonList(changed));
        }
    }

    protected void delete(final List<Path> files) {
        this.lock(this);
        try {
            for(Path f : files) {
                final Path directory = f.getParent();
                // The parent listing is edited in place and its timestamp is set to now. A later
                // put of an older listing for that directory is then discarded by the timestamp
                // check in put.
                if(this.isCached(directory)) {
                    final AttributedList<Path> list = this.get(directory);
                    log.debug("Modify cache for {} removing {} with attributes {}", directory, f, f.attributes());
                    if(!list.remove(list.find(new FilesystemCacheReference(f, sensitivity)))) {
                        log.warn("Failure to remove file {} from cache", f);
                    }
                    list.attributes().setTimestamp(System.currentTimeMillis());
                }
                // A deleted directory also loses its own cached listing, and its children lose
                // their buffers, through remove.
                if(f.isDirectory()) {
                    this.remove(f);
                }
                this.buffers.remove(new FilesystemCacheReference(f, sensitivity)).close();
            }
        }
        finally {
            this.unlock(this);
        }
    }

    @Override
    public void add(final Object sender, final Path file) {
        this.lock(this);
        try {
            final Path directory = file.getParent();
            // When the parent is cached, any entry with the same reference is replaced, so adding
            // a file twice leaves one entry. The listing's timestamp is then set to now.
            if(this.isCached(directory)) {
                log.debug("Modify cache for {} adding {} with attributes {}", directory, file, file.attributes());
                AttributedList<Path> list = this.get(directory);
                // An empty cached listing is swapped for a new list before the file is added.
                if(list.isEmpty()) {
                    list = new AttributedList<>();
                }
                if(list.remove(list.find(new FilesystemCacheReference(file, sensitivity)))) {
                    log.warn("Removed previous cache entry {}", file);
                }
                list.add(file);
                super.put(directory, list);
                list.attributes().setTimestamp(System.currentTimeMillis());
            }
            else {
                // Populate cache
                this.put(directory, new AttributedList<>(Collections.singletonList(file)));
            }
        }
        finally {
            this.unlock(this);
        }
    }

    @Override
    public void clear() {
        // Not locked, so generations and listings are cleared without waiting for a running put,
        // add, delete or swap.
        timestamps.clear();
        super.clear();
    }

    @Override
    public void invalidate(final Path directory) {
        log.debug("Update generation id for directory {}", directory);

        timestamps.increment(directory);

        super.invalidate(directory);
    }

    @Override
    public Path swap(final Path previous, final Path updated) {
        this.lock(this);
        try {
            log.debug("Swap cache for {} with {}", previous, updated);
            // The buffer is taken out under the source reference first, so the later delete of the
            // source works on a buffers map without it. It is attached under the target reference
            // at the end.
            final MarkerBuffer buffer = buffers.remove(new FilesystemCacheReference(previous, sensitivity));
            // Remove cached file and buffers
            if(!new FilesystemCacheReference(previous, sensitivity).test(updated)) {
                this.delete(previous);
            }
            // Update parent directory
            AttributedList<Path> paths = this.get(updated.getParent());
            // Delete destination reference from cache
            if(!new FilesystemCacheReference(previous, sensitivity).test(updated)) {
                // An existing entry at the target is deleted first only when source and target are
                // different references, so an overwrite drops the old target's listing entry and
                // buffer.
                this.delete(paths.find(new FilesystemCacheReference(updated, sensitivity)));
            }
            // Adding is skipped only when the target's parent listing is the shared empty list and
            // the simple path predicate of the source matches the target. Otherwise add either
            // edits the cached parent or populates it.
            if(AttributedList.EMPTY == paths
                    && new SimplePathPredicate(previous).test(updated)) {
                log.debug("Skip adding {} due to missing parent in cache", updated);
            }
            else {
                // Add target reference to cache
                this.add(this, updated);
            }
            // An open buffer whose length differs from the target's size is closed and truncated
            // to that size. For example, a 4096-byte buffer moved onto a 1024-byte target is
            // truncated to 1024.
            switch(buffer.getState()) {
                case open:
                    if(buffer.length() != updated.attributes().getSize()) {
                        buffer.close();
                        buffer.truncate(updated.attributes().getSize());
                    }
                    break;
            }
            // The moved buffer is placed under the target only when the target's current buffer
            // reports closed, so an open buffer already at the target is kept.
            switch(buffers.get(new FilesystemCacheReference(updated, sensitivity)).getState()) {
                case closed:
                    log.debug("Set buffer {} for {}", buffer, updated);
                    buffers.put(new FilesystemCacheReference(updated, sensitivity), buffer);
                    break;
            }
            return updated;
        }
        finally {
            this.unlock(this);
        }
    }
}
