/*
 * Callback asked to index a single file, given a read submitter and cache callbacks; the disabled
 * constant answers false for every file without using either argument.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

public interface IndexerCallback {

    IndexerCallback disabled = new IndexerCallback() {
        @Override
        public boolean index(final Path file, final QueueReadSubmitter read, final CacheCallbacks callback) {
            return false;
        }
    };

    boolean index(Path file, QueueReadSubmitter reader, CacheCallbacks callbacks);
}
