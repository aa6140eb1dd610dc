package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.LocalSupportDirectoryFinderFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Core upload and download interface
 */
public interface SyncQueue {
    Logger log = LogManager.getLogger(SyncQueue.class.getName());

    /**
     * Lifecycle states, from not loaded (stopped) through loaded (idle) to running (busy), with
     * pausing and paused for a queue being written to disk.
     */
    enum Status {
        none,
        // Storing contents on disk
        pausing,
        paused,
        // Not loaded into memory yet
        stopped,
        // Loaded from disk but not running on thread pool
        idle,
        // Thread pool started
        busy,
    }

    /**
     * Returns at most limit operations.
     */
    List<SerializableOperation> find(int limit);

    /**
     * Find operations for local file
     *
     * @param source Source file
     * @return All operations for source path
     */
    Set<SerializableOperation> get(Local source);

    Status getStatus();

    /**
     * @param file Remote file
     * @return Queue status of remote file
     */
    default Status getStatus(Path file) {
        // By default the status also covers the directory's descendants.
        return getStatus(file, EnumSet.of(FileStatusService.Status.Flags.recursive));
    }

    /**
     * @param flags  Additional status flags for directories.
     * @param source Remote file
     * @return Queue status of remote file
     */
    Status getStatus(Path source, EnumSet<FileStatusService.Status.Flags> flags);

    default boolean submit(SerializableOperation operation) {
        // Submits with no-op callbacks, so the caller gets no events.
        return this.submit(operation, QueueCallbacks.DISABLED);
    }

    /**
     * Add file operation
     *
     * @param added    File operation
     * @param callback Queue callbacks
     * @return true if added to the queue to be processed
     */
    boolean submit(SerializableOperation added, QueueCallbacks callback);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void flush() throws BackgroundException {
    }

    void close() throws BackgroundException;

    default SyncQueue open() throws BackgroundException {
        return this;
    }

    /**
     * Pauses the queue.
     * Flush outstanding queue to disk
     *
     * @param cause Pause cause
     * @return True if paused
     */
    ListenableFuture<Boolean> pause(Filesystem.Pause cause);

    /**
     * Resumes paused queue
     *
     * @param cause Resume cause
     * @return True if resumed
     */
    ListenableFuture<Boolean> resume(Filesystem.Resume cause);

    /**
     * @return Number of files in queue
     */
    int size();

    /**
     * @return Number of files and bytes in transfer
     */
    Stats stats();

    /**
     * Holds counters as atomics so that file and byte counts can be updated in place.
     */
    final class Stats {

        /**
         * Shared instance with public mutable fields: updating its counters would change IDLE for
         * every user.
         */
        public static final Stats IDLE = new Stats(0, 0);

        public AtomicInteger files;
        public AtomicLong bytes;

        public Stats(final Stats copy) {
            // Copies current values into new atomics, so later changes to either instance do not
            // affect the other.
            this.files = new AtomicInteger(copy.files.get());
            this.bytes = new AtomicLong(copy.bytes.get());
        }

        public Stats(final int files, final long bytes) {
            this.files = new AtomicInteger(files);
            this.bytes = new AtomicLong(bytes);
        }

        /**
         * Adds the counts into a new instance; for example, (2 files, 100 bytes) plus (3, 50)
         * gives (5, 150). Neither input is changed.
         */
        public Stats combine(final Stats other) {
            return new Stats(this.files.get() + other.files.get(),
                    this.bytes.get() + other.bytes.get());
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            Stats stats = (Stats) o;
            // Compares snapshot values, so the result can change if either instance is updated
            // afterwards.
            return files.get() == stats.files.get() &&
                    bytes.get() == stats.bytes.get();
        }

        @Override
        public int hashCode() {
            return Objects.hash(files.get(), bytes.get());
        }
    }

    /**
     * Upload directory to store file operations for mount that have not been synced yet
     *
     * @param bookmark Mount profile
     * @return Directory with file operations persisted
     */
    static Local directory(final Host bookmark) {
        // Resolves to <support directory>/<fs.sync.folder.name>/<bookmark UUID>, one folder per
        // bookmark.
        return LocalFactory.get(
                LocalFactory.get(LocalSupportDirectoryFinderFactory.get().find(),
                        PreferencesFactory.get().getProperty("fs.sync.folder.name")),
                bookmark.getUuid());
    }

    interface Listener {

        /**
         * File icon status changed
         *
         * @param file   File
         * @param op     Operation
         * @param status Status
         */
        void fileStatusChanged(Set<Path> file, Operation op, FileStatusService.Status status);

        /**
         * Queue status changed
         *
         * @param status Status
         */
        void queueStatusChanged(Status status);

        /**
         * Transfer status changed
         *
         * @param progress Progress report
         */
        void transferStatusChanged(TransferProgress progress);

        /**
         * No-op listener for callers that need no notifications.
         */
        Listener disabled = new Listener() {

            @Override
            public void fileStatusChanged(Set<Path> file, Operation op, FileStatusService.Status status) {
            }

            @Override
            public void queueStatusChanged(Status status) {
            }

            @Override
            public void transferStatusChanged(TransferProgress progress) {
            }
        };
    }
}
