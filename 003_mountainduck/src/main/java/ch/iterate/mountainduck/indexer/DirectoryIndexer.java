/*
 * Declares the contract for indexing directories and for caching or purging single files, along
 * with lifecycle control (flush, shutdown, pause, resume), status queries and listener
 * registration. Callers pass the read submitter, cache callbacks and reload service on each call
 * instead of at construction, so one indexer serves many requests. The nested Stats value holds a
 * thread-safe file count that implementations expose through stats(), and combine sums counts
 * across indexers.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.ThreadPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public interface DirectoryIndexer {

    enum Status {
        idle,
        busy,
        paused,
        stopped,
    }

    enum Action {
        user,
        background,
        list,
        monitor,
    }

    /**
     * Fixes the action to background, so an implementation that overrides only the seven-argument
     * form still receives these calls.
     */
    default void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority) {
        index(directory, index, read, cache, reload, priority, Action.background);
    }

    void index(final Path directory, final IndexerCallback index, final QueueReadSubmitter read, final CacheCallbacks cache, final ReloadService reload, final ThreadPool.Priority priority, final Action action);

    void cache(Path file, final QueueReadSubmitter read, final CacheCallbacks cache, IndexerCallback index);

    void purge(Path file, final CacheCallbacks cache);

    void flush() throws BackgroundException;

    void shutdown();

    void pause(Filesystem.Pause reason);

    void resume(Filesystem.Resume reason);

    Status getStatus();

    Stats stats();

    DirectoryIndexer withListener(DirectoryIndexer.Listener listener);

    final class Stats {
        /**
         * Shared zero-count instance returned where no indexing is tracked.
         */
        public static final Stats IDLE = new Stats(0);
        public AtomicInteger files;

        /**
         * Copies the other count into a fresh counter, so later changes to either object stay
         * independent.
         */
        public Stats(final Stats copy) {
            this.files = new AtomicInteger(copy.files.get());
        }

        public Stats(final int files) {
            this.files = new AtomicInteger(files);
        }

        /**
         * @param other To add
         * @return Summarized statistics
         */
        public Stats combine(final Stats other) {
            // Sums the two current counts into a new object and leaves both inputs unchanged; for
            // example, counts of 3 and 5 give a Stats of 8.
            return new Stats(files.get() + other.files.get());
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final Stats stats = (Stats) o;
            // Compares the counts read at call time, not the counter objects themselves.
            return files.get() == stats.files.get();
        }

        @Override
        public int hashCode() {
            return Objects.hash(files);
        }
    }

    interface Listener {
        void indexerStatusChanged(Status status);
    }
}
