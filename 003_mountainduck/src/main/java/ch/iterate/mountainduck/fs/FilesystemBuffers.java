/*
 * Declares a container of marker buffers keyed by file cache references, and supplies a ready
 * instance for when buffering is turned off. The disabled instance keeps no state. Lookups and
 * removals hand back a fresh NullBuffer rather than null, contains is always false and every
 * listing is empty, so callers need no null checks.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Buffers keyed by file reference.
 */
public interface FilesystemBuffers extends FilesystemCacheReferenceHolder<MarkerBuffer> {

    /**
     * Shared stateless instance; put discards its argument, so reading back after a put yields a
     * new NullBuffer, not the stored one.
     */
    FilesystemBuffers disabled = new FilesystemBuffers() {
        @Override
        public MarkerBuffer getOrCreate(final FilesystemCacheReference file) {
            return new NullBuffer();
        }

        @Override
        public MarkerBuffer get(final FilesystemCacheReference item) {
            return new NullBuffer();
        }

        @Override
        public boolean contains(final FilesystemCacheReference item) {
            return false;
        }

        @Override
        public void put(final FilesystemCacheReference file, final MarkerBuffer buffer) {
        }

        @Override
        public MarkerBuffer remove(final FilesystemCacheReference upload) {
            return new NullBuffer();
        }

        @Override
        public Collection<MarkerBuffer> list() {
            return Collections.emptySet();
        }

        // Returns an empty set directly instead of the default scan over keySet.
        @Override
        public Set<FilesystemCacheReference> find(final FilesystemCacheReference directory) {
            return Collections.emptySet();
        }

        @Override
        public Set<FilesystemCacheReference> keySet() {
            return Collections.emptySet();
        }

        @Override
        public Iterable<? extends Map.Entry<FilesystemCacheReference, MarkerBuffer>> entrySet() {
            return Collections.emptySet();
        }
    };
}
