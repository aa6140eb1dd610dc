/*
 * A sync queue that does nothing: it accepts no operations, holds none, reports itself idle with
 * no per-file status, and answers pause and resume with an already completed false.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class DisabledSyncQueue implements SyncQueue {
    @Override
    public List<SerializableOperation> find(final int sequence) {
        return Collections.emptyList();
    }

    @Override
    public Set<SerializableOperation> get(final Local file) {
        return Collections.emptySet();
    }

    @Override
    public Status getStatus() {
        return Status.idle;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        return Status.none;
    }

    @Override
    public boolean submit(final SerializableOperation operation, final QueueCallbacks callbacks) {
        // False tells the caller the operation was not queued.
        return false;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Returns itself, and close does nothing, so open and close can be called in any order or not
     * at all.
     */
    @Override
    public SyncQueue open() {
        return this;
    }

    /**
     * Ignores the listener and returns the same instance.
     */
    private SyncQueue withListener(final Listener listener) {
        return this;
    }

    @Override
    public ListenableFuture<Boolean> pause(final Filesystem.Pause cause) {
        return Futures.immediateFuture(false);
    }

    @Override
    public ListenableFuture<Boolean> resume(final Filesystem.Resume cause) {
        return Futures.immediateFuture(false);
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Stats stats() {
        return Stats.IDLE;
    }
}
