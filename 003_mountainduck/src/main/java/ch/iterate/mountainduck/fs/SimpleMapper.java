/*
 * Assigns numeric file ids to paths and keeps a two-way map so a path can be found from its id and
 * an id from its path. Callers get an id through getOrCreate, resolve it back with reverse or get,
 * move it to a new path with swap on rename, and drop it with remove or clear. Ids come from one
 * counter shared by all mapped paths, and every method except clear is synchronized on the mapper.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.concurrent.atomic.AtomicLong;

import javassist.NotFoundException;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.log4j.Logger;

/**
 * Keep reference of object and assigned file id
 */
public class SimpleMapper implements FileidMapper<Long> {
    private static final Logger log = Logger.getLogger(SimpleMapper.class.getName());

    /**
     * Starting value of the counter, so the first path mapped after construction or clear gets
     * Long.MAX_VALUE.
     */
    private static final long FILEID_ROOT = Long.MAX_VALUE;

    private static final long FILEID_FREE = Long.MIN_VALUE;

    private final AtomicLong fileId = new AtomicLong(FILEID_ROOT);

    /**
     * Bidirectional map from id to reference; lookups by path build a new reference and search the
     * values.
     */
    private final BidiMap<Long, FilesystemCacheReference> fileid = new DualHashBidiMap<>();

    public synchronized Path get(final long fileId) throws NotFoundException, NotfoundException {
        final FilesystemCacheReference reference = fileid.get(fileId);
        if(null == reference) {
            throw new NotfoundException(String.format("No mapping for fileId %s", fileId));
        }
        return reference.getFile();
    }

    @Override
    public synchronized Long getOrCreate(final Path file) {
        // An already mapped path keeps its id: swapping the path onto itself returns that id and
        // stores a fresh reference.
        if(fileid.containsValue(new FilesystemCacheReference(file))) {
            try {
                return this.swap(file, file);
            }
            catch(NotfoundException e) {
                // If the mapping vanished between the check and the swap, a new id is made below.
                log.warn(String.format("Ignore failure finding id for file %s", file));
            }
        }
        return this.create(file);
    }

    private long create(final Path file) {
        // Example: the first call returns Long.MAX_VALUE and the increment wraps the counter to
        // Long.MIN_VALUE, so later ids are Long.MIN_VALUE, Long.MIN_VALUE + 1 and so on.
        final long id = fileId.getAndIncrement();
        fileId.compareAndSet(FILEID_ROOT, FILEID_FREE);
        // Put overwrites any entry already under this id; the replaced reference is only logged.
        FilesystemCacheReference previous = fileid.put(id, new FilesystemCacheReference(file));
        if(null != previous) {
            log.error(String.format("Previous reference for id %s was not null but %s", id, previous));
        }
        if(log.isInfoEnabled()) {
            log.info(String.format("Set file id %s for path %s", id, file));
        }
        return id;
    }

    @Override
    public synchronized Long get(final Path file) throws NotfoundException {
        final Long key = fileid.getKey(new FilesystemCacheReference(file));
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
        if(log.isTraceEnabled()) {
            log.trace(String.format("Return path %s for file %s", file, fileId));
        }
        return file;
    }

    @Override
    public synchronized Long swap(final Path file, final Path destination) throws NotfoundException {
        final Long id = fileid.getKey(new FilesystemCacheReference(file));
        if(null == id) {
            throw new NotfoundException(file.getAbsolute());
        }
        // The id stays the same while its path changes, so a renamed file keeps the id it already
        // had.
        fileid.replace(id, new FilesystemCacheReference(destination));
        return id;
    }

    @Override
    public void clear() {
        fileid.clear();
        // Resets the counter, so ids handed out after clearing start again at Long.MAX_VALUE.
        fileId.set(FILEID_ROOT);
    }

    @Override
    public synchronized void remove(final Path file) {
        // A path with no mapping is ignored without error.
        final Long value = fileid.removeValue(new FilesystemCacheReference(file));
        if(null == value) {
            return;
        }
        if(log.isInfoEnabled()) {
            log.info(String.format("Removed id %s for path %s", value, file));
        }
    }
}
