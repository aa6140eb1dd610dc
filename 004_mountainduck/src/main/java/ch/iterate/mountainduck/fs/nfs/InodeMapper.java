/*
 * Keeps a two-way mapping between numeric file ids and path references for the NFS server. Numeric
 * ids become Inode handles, and handles resolve back to paths. Ids come from a counter starting at
 * 1. An existing path keeps its id on refresh and on rename, so handles that clients already hold
 * stay valid. Every method that reads or changes the map, other than contains and size, is
 * synchronized on the instance, and the private create relies on its callers holding that lock.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.vfs.FileHandle;
import org.dcache.nfs.vfs.Inode;

public class InodeMapper implements FileidMapper<Inode> {
    private static final Logger log = LogManager.getLogger(InodeMapper.class.getName());

    /**
     * Counts up from 1, and ids of removed paths are never handed out again.
     */
    private final AtomicLong counter = new AtomicLong(1);
    /**
     * A bidirectional map needs both ids and references to be unique. The key is the id, and the
     * reverse lookup by reference gives the id for a path.
     */
    private final BidiMap<Long, FilesystemCacheReference> fileid = new DualHashBidiMap<>();

    /**
     * Passed into every reference built here, so stored entries and lookup keys are always built
     * the same way.
     */
    private final Protocol.Case sensitivity;

    public InodeMapper(final Protocol.Case sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Encodes the id as 8 big-endian bytes under export index 1. Id 1 becomes the bytes 00 00 00
     * 00 00 00 00 01.
     */
    private Inode toInode(final long inodeNumber) {
        return new Inode(new FileHandle.FileHandleBuilder().
                setExportIdx(1).
                build(Longs.toByteArray(inodeNumber))
        );
    }

    /**
     * Reverses toInode by reading the first 8 bytes of the file id. Guava throws
     * IllegalArgumentException when there are fewer than 8.
     */
    private long fromInode(final Inode inode) {
        return Longs.fromByteArray(inode.getFileId());
    }

    public boolean contains(final Path file) {
        return fileid.containsValue(new FilesystemCacheReference(file, sensitivity));
    }

    @Override
    public synchronized Inode updateOrCreate(final Path file) {
        final FilesystemCacheReference reference = new FilesystemCacheReference(file, sensitivity);
        // The reference is stored again under the same id, so a later reverse returns the Path
        // passed here, not the one first stored.
        if(fileid.containsValue(reference)) {
            final Long inode = fileid.getKey(reference);
            // Update reference
            fileid.replace(inode, reference);
            return toInode(inode);
        }
        return create(file);
    }

    @Override
    public synchronized Inode getOrCreate(final Path file) {
        // A path that is already mapped gets its existing id. Any other path gets the next counter
        // value.
        if(this.contains(file)) {
            return toInode(fileid.getKey(new FilesystemCacheReference(file, sensitivity)));
        }
        return create(file);
    }

    @Override
    public synchronized Inode get(final Path file) throws NotfoundException {
        final Long key = fileid.getKey(new FilesystemCacheReference(file, sensitivity));
        if(null == key) {
            log.trace("No inode mapping for file {}", file.getAbsolute());
            throw new InodeNotfoundException(String.format("No inode mapping for file %s", file.getAbsolute()));
        }
        return toInode(key);
    }

    /**
     * The id is the decimal string from generateIdentifier parsed back into a Long. If an entry
     * was already present under that id, the error is only logged and the new reference replaces
     * it.
     */
    private Inode create(final Path file) {
        final Long id = Long.valueOf(generateIdentifier(file));
        final FilesystemCacheReference previous = fileid.put(id, new FilesystemCacheReference(file, sensitivity));
        if(null != previous) {
            log.error("Previous reference for id {} was not null but {}", id, previous);
        }
        final Inode inode = toInode(id);
        log.info("Set file inode {} with id {} for path {}", inode, id, file);
        return inode;
    }

    @Override
    public synchronized Path reverse(final Inode inode) throws NotfoundException {
        // An id that is not mapped, such as one already removed, throws InodeNotfoundException.
        final FilesystemCacheReference reference = fileid.get(fromInode(inode));
        if(null == reference) {
            throw new InodeNotfoundException(inode.toString());
        }
        final Path file = reference.getFile();
        log.trace("Return path {} for inode {}", file, inode);
        return file;
    }

    @Override
    public synchronized Inode swap(final Path file, final Path destination) throws NotfoundException {
        final Long id = fileid.getKey(new FilesystemCacheReference(file, sensitivity));
        if(null == id) {
            throw new InodeNotfoundException(file.getAbsolute());
        }
        log.debug("Replace inode {} with {}", id, destination);
        fileid.replace(id, new FilesystemCacheReference(destination, sensitivity));
        if(file.isDirectory()) {
            // The recursion replaces map values, so the loop runs over a copy of the values to
            // avoid changing the collection it iterates.
            final List<FilesystemCacheReference> snapshot = new ArrayList<>(fileid.values());
            for(FilesystemCacheReference filesystemCacheReference : snapshot) {
                if(StringUtils.equals(PathNormalizer.parent(filesystemCacheReference.getFile().getAbsolute(), '/'), file.getAbsolute())) {
                    // Replace prefix
                    this.swap(filesystemCacheReference.getFile(), new Path(destination, filesystemCacheReference.getFile().getName(),
                            filesystemCacheReference.getFile().getType(), filesystemCacheReference.getFile().attributes()));
                }
            }
        }
        return toInode(id);
    }

    public synchronized void clear() {
        fileid.clear();
    }

    @Override
    public synchronized Inode remove(final Path file) {
        // Returns null when the path was never mapped. A removed id is not reused, so a client
        // still holding its handle gets a not-found error from reverse.
        final Long value = fileid.removeValue(new FilesystemCacheReference(file, sensitivity));
        if(null == value) {
            // Not in cache
            return null;
        }
        final Inode inode = toInode(value);
        log.info("Removed inode {} with id {} for path {}", inode, value, file);
        return inode;
    }

    public int size() {
        return fileid.size();
    }

    /**
     * The file argument is unused. Whatever is returned must parse as a decimal long, because
     * create calls Long.valueOf on it.
     */
    public String generateIdentifier(final Path file) {
        // Return incremental id starting from 1.
        return Long.toString(counter.getAndIncrement());
    }

    /**
     * A subtype of NotfoundException that lets NfsErrorMapper tell an unknown handle apart from a
     * missing file.
     */
    public final static class InodeNotfoundException extends NotfoundException {
        /**
         * @param detail Failure details
         */
        public InodeNotfoundException(final String detail) {
            super(detail);
        }

        /**
         * @param detail Failure details
         * @param cause  Exception being thrown
         */
        public InodeNotfoundException(final String detail, final Throwable cause) {
            super(detail, cause);
        }
    }
}
