package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.MarkerBufferFactory;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All mutating and lookup methods are synchronized; list, keySet and entrySet return live views of
 * the concurrent map without locking.
 */
public final class TemporaryFilesystemBuffers implements FilesystemBuffers {
    private static final Logger log = LogManager.getLogger(TemporaryFilesystemBuffers.class.getName());

    private final MarkerBufferFactory factory;

    private final Map<FilesystemCacheReference, MarkerBuffer> buffers =
            new ConcurrentHashMap<FilesystemCacheReference, MarkerBuffer>(1);

    public TemporaryFilesystemBuffers(final MarkerBufferFactory factory) {
        this.factory = factory;
    }

    /**
     * Close and remove all buffers.
     */
    @Override
    public synchronized void clear() {
        // Each buffer is closed before the map is cleared, so no entry is dropped while it is
        // still open.
        for(MarkerBuffer buffer : buffers.values()) {
            buffer.close();
        }
        buffers.clear();
    }

    /**
     * Lookup map by file.
     *
     * @param file Internal file reference
     * @return Existing buffer or a newly created one if none found
     */
    @Override
    public synchronized MarkerBuffer getOrCreate(final FilesystemCacheReference file) {
        // The check and put run under the instance lock, so concurrent callers for the same file
        // get one shared buffer.
        if(!buffers.containsKey(file)) {
            MarkerBuffer buffer = factory.create(file.getFile());
            log.info("Set buffer {} for file {}", buffer, file);
            buffers.put(file, buffer);
            return buffer;
        }
        return buffers.get(file);
    }

    /**
     * Lookup map by file.
     *
     * @param file Internal file reference
     * @return New NullBuffer instance if no buffer found
     */
    @Override
    public synchronized MarkerBuffer get(final FilesystemCacheReference file) {
        if(buffers.containsKey(file)) {
            return buffers.get(file);
        }
        log.info("No buffer open for file {}", file);
        // Return no-op buffer
        return new NullBuffer();
    }

    @Override
    public synchronized boolean contains(final FilesystemCacheReference file) {
        return buffers.containsKey(file);
    }

    @Override
    public synchronized void put(final FilesystemCacheReference file, final MarkerBuffer buffer) {
        buffers.put(file, buffer);
    }

    /**
     * Removes the buffer for the given file.
     *
     * @param file Internal file reference
     * @return Buffer for file or new NullBuffer instance
     */
    @Override
    public synchronized MarkerBuffer remove(final FilesystemCacheReference file) {
        final MarkerBuffer buffer = buffers.remove(file);
        if(buffer != null) {
            log.debug("Removed buffer {} for file {}", buffer, file);
            return buffer;
        }
        // Callers always get a buffer object back and never null, even when nothing was
        // registered.
        return new NullBuffer();
    }

    /**
     * Moves the buffer under the new key without closing it; if the source has no buffer, nothing
     * changes.
     */
    public synchronized void rename(final FilesystemCacheReference file,
                                    final FilesystemCacheReference target) {
        final MarkerBuffer buffer = buffers.remove(file);
        if(buffer != null) {
            buffers.put(target, buffer);
        }
    }

    @Override
    public Collection<MarkerBuffer> list() {
        return buffers.values();
    }

    @Override
    public Set<FilesystemCacheReference> keySet() {
        return buffers.keySet();
    }

    @Override
    public Iterable<? extends Map.Entry<FilesystemCacheReference, MarkerBuffer>> entrySet() {
        return buffers.entrySet();
    }
}
