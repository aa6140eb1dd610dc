/*
 * Checks that the stats-wrapping indexer reports busy while the wrapped indexer runs and idle once
 * the call returns. The wrapped indexer records the wrapper's status from inside its own index
 * call.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class StatsDirectoryIndexerTest {

    @Test
    public void testBusyWhileIndexing() {
        final List<DirectoryIndexer.Status> seen = new ArrayList<>();
        // Held in a list because the anonymous class must reach the wrapper built around it, which
        // a plain local variable could not do before it was assigned.
        final List<DirectoryIndexer> indexer = new ArrayList<>();
        indexer.add(new StatsDirectoryIndexer(new DisabledDirectoryIndexer() {
            @Override
            public void index(final Path file, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority, final Action action) {
                seen.add(indexer.get(0).getStatus());
            }
        }));
        // The form without an action is counted as well
        indexer.get(0).index(new Path("/d", EnumSet.of(AbstractPath.Type.directory)), null, null, null, null, ThreadPool.Priority.norm);
        // Exactly one recorded status, busy, shows the call ran once inside the wrapper.
        assertEquals(List.of(DirectoryIndexer.Status.busy), seen);
        assertEquals(DirectoryIndexer.Status.idle, indexer.get(0).getStatus());
    }
}
