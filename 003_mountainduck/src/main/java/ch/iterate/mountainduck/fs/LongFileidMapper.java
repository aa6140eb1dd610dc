/*
 * Assigns numeric file ids to paths from a shared counter and keeps them in a two-way map, so an
 * id resolves to a path and a path resolves to its id. A path gets a new id only when it has no
 * mapping yet. swap moves an existing id to the new path and drops the mappings under a moved
 * directory, so only the renamed entry keeps a stable id. clear empties the map and rewinds the
 * counter, so the id sequence starts over.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LongFileidMapper implements FileidMapper<Long> {
    private static final Logger log = LogManager.getLogger(LongFileidMapper.class.getName());

    /**
     * The first id issued after construction or clear, because the counter starts at this value.
     */
    private static final long FILEID_ROOT = Long.MAX_VALUE;

    private final static long FILEID_FREE = Long.MIN_VALUE;

    private final AtomicLong counter = new AtomicLong(FILEID_ROOT);

    /**
     * Two-way map from id to path reference. A reference can sit under only one key, which is what
     * lets getKey find a path's id.
     */
    private final BidiMap<Long, FilesystemCacheReference> fileid = new DualHashBidiMap<>();

    @Override
    public boolean contains(final Path file) {
        return fileid.containsValue(new FilesystemCacheReference(file));
    }

    @Override
    public synchronized Long updateOrCreate(final Path file) {
        // An existing entry keeps its id; only the stored reference is rebuilt from the passed
        // path.
        if(this.contains(file)) {
            final FilesystemCacheReference reference = new FilesystemCacheReference(file);
            final Long key = fileid.getKey(reference);
            fileid.replace(key, reference);
            return key;
        }
        return this.create(file);
    }

    @Override
    public synchronized Long getOrCreate(final Path file) {
        // Unlike updateOrCreate, a hit leaves the stored reference as it is.
        if(fileid.containsValue(new FilesystemCacheReference(file))) {
            return fileid.getKey(new FilesystemCacheReference(file));
        }
        return this.create(file);
    }

    private Long create(final Path file) {
        // generateIdentifier returns the id as a decimal string and it is parsed back here, so the
        // two must stay in step.
        final Long id = Long.valueOf(LongFileidMapper.this.generateIdentifier(file));
        final FilesystemCacheReference previous = fileid.put(id, new FilesystemCacheReference(file));
        // A non-null previous value means the counter reached an id still in use; the map has
        // already overwritten it, and this is only logged.
        if(null != previous) {
            log.error("Previous reference for id {} was not null but {}", id, previous);
        }
        log.info("Set file id {} for path {}", id, file);
        return id;
    }

    @Override
    public String generateIdentifier(final Path file) {
        // Example: right after construction, getAndIncrement returns Long.MAX_VALUE and the long
        // overflows, leaving the counter at Long.MIN_VALUE. Later ids are Long.MIN_VALUE, then
        // Long.MIN_VALUE + 1, and so on upward.
        final Long id = counter.getAndIncrement();
        // This resets to Long.MIN_VALUE only when an increment has just reached Long.MAX_VALUE,
        // which happens after id Long.MAX_VALUE - 1 is issued. So the root value is not handed out
        // again until clear.
        counter.compareAndSet(Long.MAX_VALUE, Long.MIN_VALUE);
        return id.toString();
    }

    @Override
    public synchronized Long get(final Path file) throws NotfoundException {
        final Long key = fileid.getKey(new FilesystemCacheReference(file));
        // A path with no mapping raises NotfoundException rather than returning null, unlike
        // remove.
        if(key == null) {
            throw new NotfoundException(String.format("No simple mapping for file %s", file.getAbsolute()));
        }
        return key;
    }

    @Override
    public synchronized Path reverse(final Long fileId) throws NotfoundException {
        final FilesystemCacheReference reference = fileid.get(fileId);
        if(null == reference) {
            throw new NotfoundException(fileId.toString());
        }
        final Path file = reference.getFile();
        log.trace("Return path {} for file {}", file, fileId);
        return file;
    }

    @Override
    public synchronized Long swap(final Path file, final Path destination) throws NotfoundException {
        final Long id = fileid.getKey(new FilesystemCacheReference(file));
        if(null == id) {
            throw new NotfoundException(file.getAbsolute());
        }
        // The id moves to the destination, so callers holding the id see the new path through
        // reverse.
        fileid.replace(id, new FilesystemCacheReference(destination));
        // Only the source path's type decides this. Children are matched with isChild against the
        // old path and lose their ids, so they get fresh ones on the next getOrCreate.
        if(file.isDirectory()) {
            // Drop mappings for children of the previous directory path
            fileid.values().removeIf(reference -> reference.isChild(file));
        }
        return id;
    }

    @Override
    public void clear() {
        fileid.clear();
        // Restarting at Long.MAX_VALUE makes the first id after clear equal to the first id after
        // construction.
        counter.set(Long.MAX_VALUE);
    }

    @Override
    public synchronized Long remove(Path file) {
        // Returns null for a path with no mapping. The counter is not rewound, so a removed id is
        // not reissued until the counter wraps round to it.
        final Long value = fileid.removeValue(new FilesystemCacheReference(file));
        if(null == value) {
            return null;
        }
        log.info("Removed id {} for path {}", value, file);
        return value;
    }

    @Override
    public int size() {
        return fileid.size();
    }
}
