/*
 * Holds read strategies keyed by cache reference; disabled is a holder that tracks nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.io.NullReadStrategy;
import ch.iterate.mountainduck.io.ReadStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface FilesystemReaders extends FilesystemCacheReferenceHolder<ReadStrategy> {
    /**
     * get and getOrCreate return a new NullReadStrategy constructed with 0L on each call. contains
     * is always false, so FilesystemPathCache never skips closing a buffer because of a reader,
     * and every listing is empty.
     */
    FilesystemReaders disabled = new FilesystemReaders() {
        @Override
        public ReadStrategy getOrCreate(final FilesystemCacheReference file) {
            return new NullReadStrategy(0L);
        }

        @Override
        public ReadStrategy get(final FilesystemCacheReference file) {
            return new NullReadStrategy(0L);
        }

        @Override
        public boolean contains(final FilesystemCacheReference file) {
            return false;
        }

        @Override
        public void put(final FilesystemCacheReference file, final ReadStrategy buffer) {
        }

        @Override
        public ReadStrategy remove(final FilesystemCacheReference file) {
            // Callers that use the result of remove must handle null here.
            return null;
        }

        @Override
        public Collection<ReadStrategy> list() {
            return Collections.emptySet();
        }

        @Override
        public Set<FilesystemCacheReference> find(final FilesystemCacheReference directory) {
            return Collections.emptySet();
        }

        @Override
        public Set<FilesystemCacheReference> keySet() {
            return Collections.emptySet();
        }

        @Override
        public Iterable<? extends Map.Entry<FilesystemCacheReference, ReadStrategy>> entrySet() {
            return Collections.emptySet();
        }
    };
}
