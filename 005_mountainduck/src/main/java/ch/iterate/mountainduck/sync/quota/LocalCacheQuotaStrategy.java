package ch.iterate.mountainduck.sync.quota;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;

/**
 * Visitor that is offered cached files one at a time and then reports which ones to evict.
 */
public interface LocalCacheQuotaStrategy {
    /**
     * Strategy that ignores all files and collects nothing
     */
    LocalCacheQuotaStrategy NO_OP = new LocalCacheQuotaStrategy() {
        @Override
        public void visit(final Path file) {
        }

        @Override
        public AttributedList<Path> finish() {
            return AttributedList.emptyList();
        }
    };

    /**
     * Visiting a file and considering it for eviction from the cache
     * @param file File in the remote directory
     */
    void visit(Path file);

    /**
     * List File to remove from the cache
     * @return File candidates for removal
     */
    AttributedList<Path> finish();
}
