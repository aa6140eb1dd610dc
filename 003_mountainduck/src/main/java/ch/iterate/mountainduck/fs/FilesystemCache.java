/*
 * Extends the path metadata cache with sender-based lock and unlock, reference lookup, delete, add
 * and swap, and supplies a disabled instance for running without a cache. The disabled instance
 * keeps no state. Every query reports nothing cached or valid, listings come back as empty
 * AttributedLists, size is zero and mutations are ignored. Callers can therefore use it wherever a
 * cache is expected, without special cases.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;

import java.util.Collections;
import java.util.Map;

/**
 * Cache for file metadata.
 */
public interface FilesystemCache extends Cache<Path> {

    FilesystemCache disabled = new FilesystemCache() {
        @Override
        public void lock(final Object sender) {
        }

        @Override
        public void unlock(final Object sender) {
        }

        @Override
        public AttributedList<Path> find(final Path directory) {
            return AttributedList.emptyList();
        }

        @Override
        public void delete(final Path changed) {
        }

        @Override
        public void add(final Object sender, final Path file) {
        }

        // There is no previous entry to replace, so the updated file is handed back unchanged.
        @Override
        public Path swap(final Path previous, final Path updated) {
            return updated;
        }

        // Still builds a real reference, so code keyed by references keeps working when caching is
        // off.
        @Override
        public FilesystemCacheReference reference(final Path file) {
            return new FilesystemCacheReference(file);
        }

        @Override
        public boolean isCached(final Path parent) {
            return false;
        }

        @Override
        public long size() {
            return 0L;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean isValid(final Path file) {
            return false;
        }

        // Discards the children and returns an empty list rather than any earlier listing.
        @Override
        public AttributedList<Path> put(final Path directory, final AttributedList<Path> children) {
            return AttributedList.emptyList();
        }

        @Override
        public AttributedList<Path> get(final Path parent) {
            return AttributedList.emptyList();
        }

        @Override
        public Map<CacheReference<Path>, AttributedList<Path>> asMap() {
            return Collections.emptyMap();
        }

        @Override
        public AttributedList<Path> remove(final Path parent) {
            return AttributedList.emptyList();
        }

        @Override
        public void invalidate(final Path parent) {
        }

        @Override
        public void clear() {
        }

        // The only method here that returns null; callers of lookup must handle it.
        @Override
        public Path lookup(final CacheReference<Path> reference) {
            return null;
        }
    };

    void lock(Object sender);

    void unlock(Object sender);

    /**
     * @param file Reference file
     * @return Matching files
     */
    AttributedList<Path> find(Path file);

    /**
     * FilesystemDeleteWorker calls this for each path it removed, during cleanup.
     */
    void delete(Path changed);

    /**
     * The sender is the caller itself; FilesystemCreateDirectoryWorker passes itself when adding a
     * new directory.
     */
    void add(Object sender, Path file);

    Path swap(Path previous, Path updated);
}
