/*
 * Maps cache references of open files to their write strategies, using the lookup and listing
 * contract of FilesystemCacheReferenceHolder. The disabled constant implements the interface
 * without storing anything.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.fs.buffer.NullBuffer;
import ch.iterate.mountainduck.io.TemporaryWriteStrategy;
import ch.iterate.mountainduck.io.WriteStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface FilesystemWriters extends FilesystemCacheReferenceHolder<WriteStrategy> {

    /**
     * Stores nothing: contains is always false, put is ignored, and every listing is empty. get
     * and getOrCreate still return a new TemporaryWriteStrategy over a NullBuffer on each call, so
     * callers of those two never receive null. Two calls return two distinct instances.
     */
    FilesystemWriters disabled = new FilesystemWriters() {
        @Override
        public WriteStrategy getOrCreate(final FilesystemCacheReference file) {
            return new TemporaryWriteStrategy(new NullBuffer());
        }

        @Override
        public WriteStrategy get(final FilesystemCacheReference file) {
            return new TemporaryWriteStrategy(new NullBuffer());
        }

        @Override
        public boolean contains(final FilesystemCacheReference file) {
            return false;
        }

        @Override
        public void put(final FilesystemCacheReference file, final WriteStrategy buffer) {
        }

        @Override
        public WriteStrategy remove(final FilesystemCacheReference file) {
            // Returns null because no strategy is ever stored.
            return null;
        }

        @Override
        public Collection<WriteStrategy> list() {
            return Collections.emptySet();
        }

        @Override
        public Set<FilesystemCacheReference> find(FilesystemCacheReference directory) {
            return Collections.emptySet();
        }

        @Override
        public Set<FilesystemCacheReference> keySet() {
            return Collections.emptySet();
        }

        @Override
        public Iterable<? extends Map.Entry<FilesystemCacheReference, WriteStrategy>> entrySet() {
            return Collections.emptySet();
        }
    };
}
