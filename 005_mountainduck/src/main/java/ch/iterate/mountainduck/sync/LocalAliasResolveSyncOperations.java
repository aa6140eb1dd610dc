/*
 * Rewrites the local side of each operation before passing it on. Every Local is replaced by what
 * the LocalAliasResolver returns for its bookmark, and a bookmark that resolves to null is raised
 * as a LocalAccessDeniedException. Single-file methods let that exception escape, so nothing is
 * forwarded. The batch read and write instead drop each unresolvable item, report it to the error
 * callback and forward the rest, making no call at all when none remain. Both deletes forward
 * their arguments untouched, rename resolves only the destination Local, and symlink resolves
 * both.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.service.LocalAliasResolver;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalAliasResolveSyncOperations extends ProxySyncOperations {

    private static final Logger log = LogManager.getLogger(LocalAliasResolveSyncOperations.class.getName());

    /**
     * Maps a bookmark string to a Local; a null result means the alias could not be resolved.
     */
    private final LocalAliasResolver resolver;

    public LocalAliasResolveSyncOperations(final SyncOperations proxy, final LocalAliasResolver resolver) {
        super(proxy);
        this.resolver = resolver;
    }

    @Override
    public void purge(final Local local, final Path target) throws BackgroundException {
        // The local file is resolved before the purge, so if resolution fails the exception comes
        // from this line and purge is never forwarded.
        super.purge(resolve(local), target);
    }

    @Override
    public void read(final Local target, final Path source) throws BackgroundException {
        super.read(resolve(target), source);
    }

    @Override
    public void read(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        // Example: with three items where only the second one's bookmark does not resolve,
        // filtered holds the first and third. The error callback is called once for the second,
        // and super.read receives two items.
        final List<TransferItem> filtered = this.resolve(items, Operation.read, error);
        // An empty filtered list is never forwarded, which also covers an empty input list.
        if(!filtered.isEmpty()) {
            super.read(filtered, discard, progress, error, cancel);
        }
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        super.write(resolve(local), target, application);
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress,
                      final QueueErrorCallback error, final QueueCoalescedCallback coalesce,
                      final StreamCancelation cancel, final Application application) throws BackgroundException {
        // Same filtering as read, but failures are reported under Operation.write.
        final List<TransferItem> filtered = this.resolve(items, Operation.write, error);
        if(!filtered.isEmpty()) {
            super.write(filtered, discard, progress, error, coalesce, cancel, application);
        }
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Delete keeps the Local as given, so no bookmark lookup is done and no alias failure can
        // occur here.
        super.delete(local, target, lockId, status);
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback listener) throws BackgroundException {
        super.delete(items, listener);
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Only the destination Local is resolved; the source Local passes through as given.
        super.rename(local, resolve(ltarget), source, target, lockId, status);
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback listener) throws BackgroundException {
        super.rename(local, resolve(ltarget), source, target, lockId, listener);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        super.mkdir(resolve(local), directory);
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        super.timestamp(resolve(local), target, ctime, mtime, atime);
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        super.chmod(resolve(local), target, permission);
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // Both Locals are resolved, source first, and a failure on either one stops the call
        // before it is forwarded.
        super.symlink(resolve(lsource), resolve(ltarget), source, target);
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        super.lock(resolve(local), target);
    }

    @Override
    public void unlock(final Local local, final Path file, final String lockId) throws BackgroundException {
        super.unlock(resolve(local), file, lockId);
    }

    private List<TransferItem> resolve(final List<TransferItem> items, final Operation operation, final QueueErrorCallback error) {
        final List<TransferItem> filtered = new ArrayList<>(items.size());
        for(TransferItem item : items) {
            try {
                // setLocal changes the item in place, so the caller's TransferItem objects carry
                // the resolved Local afterwards. An item whose lookup throws keeps its original
                // Local, because setLocal is never reached.
                item.setLocal(this.resolve(item.local));
                filtered.add(item);
            }
            catch(LocalAccessDeniedException e) {
                log.warn("Exclude {} from {} with failure {}", item, operation, e.toString());
                // The failure is reported with the item's unresolved Local and its remote path,
                // and withFile attaches the remote path to the exception. The item is then left
                // out instead of failing the whole batch.
                error.operationFailed(new SerializableOperation(operation, item.local, item.remote), e.withFile(item.remote));
            }
        }
        return filtered;
    }

    private Local resolve(final Local local) throws LocalAccessDeniedException {
        // The lookup key is the Local's bookmark, not its path.
        final Local resolved = resolver.resolve(local.getBookmark());
        if(null == resolved) {
            // A null result becomes an access-denied exception whose message names both the
            // bookmark and the Local.
            throw new LocalAccessDeniedException(String.format("Failure resolving alias %s for %s", local.getBookmark(), local));
        }
        return resolved;
    }
}
