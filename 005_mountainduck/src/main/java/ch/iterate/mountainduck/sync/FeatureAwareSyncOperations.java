/*
 * Guards remote operations by what the session supports and by host preferences. Unsupported or
 * disabled symlink, chmod, timestamp, lock and unlock calls become SyncOperationCanceledException
 * before the proxy is reached. Writes of local-only zero-byte files are excluded from sync unless
 * touch is enabled for the host or the name is on the touch whitelist. The single write throws
 * SyncOperationExcludeException, while the batch write reports the exclusion to the error callback
 * and drops the item. Both writes read the local state from the FileStatusService.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Symlink;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncOperationExcludeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeatureAwareSyncOperations extends ProxySyncOperations {
    private static final Logger log = LogManager.getLogger(FeatureAwareSyncOperations.class.getName());

    private final FilesystemSessionPool pool;
    private final FileStatusService status;

    public FeatureAwareSyncOperations(final SyncOperations proxy, final FilesystemSessionPool pool,
                                      final FileStatusService status) {
        super(proxy);
        this.pool = pool;
        this.status = status;
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // A missing Symlink feature and a disabled fs.symlink.enable both cancel. The feature is
        // checked first, so the preference is not read when the feature is absent.
        if(null == pool.getFeature(Symlink.class)) {
            throw new SyncOperationCanceledException();
        }
        if(!HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.symlink.enable")) {
            throw new SyncOperationCanceledException();
        }
        super.symlink(lsource, ltarget, source, target);
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        // Same two checks for permission changes, using the UnixPermission feature and
        // fs.setattr.chmod.
        if(null == pool.getFeature(UnixPermission.class)) {
            throw new SyncOperationCanceledException();
        }
        if(!HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.setattr.chmod")) {
            throw new SyncOperationCanceledException();
        }
        super.chmod(local, target, permission);
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // Same two checks for timestamps, using the Timestamp feature and fs.setattr.mtime.
        if(null == pool.getFeature(Timestamp.class)) {
            throw new SyncOperationCanceledException();
        }
        if(!HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.setattr.mtime")) {
            throw new SyncOperationCanceledException();
        }
        super.timestamp(local, target, ctime, mtime, atime);
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        // Only files whose status is local are checked; any other state is written without this
        // test.
        switch(status.getStatus(target).getState()) {
            case local:
                // Example: an empty local file, with fs.touch.enable false and a name not on the
                // touch whitelist, is excluded. The same file with one byte, or with touch
                // enabled, is written.
                if(0L == local.attributes().getSize() && !HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.touch.enable")) {
                    if(!FilesystemFilenameBlacklist.touchwhitelist.contains(target.getName())) {
                        log.warn("Exclude zero-byte file {} from sync", target);
                        throw new SyncOperationExcludeException().withFile(target);
                    }
                }
                break;
        }
        super.write(local, target, application);
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress,
                      final QueueErrorCallback error, final QueueCoalescedCallback coalesce,
                      final StreamCancelation cancel, final Application application) throws BackgroundException {
        // Filters a copy so the caller's list is not changed. Removal goes through the iterator to
        // avoid ConcurrentModificationException.
        final List<TransferItem> filtered = new ArrayList<>(items);
        Iterator<TransferItem> iterator = filtered.iterator();
        while(iterator.hasNext()) {
            TransferItem item = iterator.next();
            switch(status.getStatus(item.remote).getState()) {
                case local:
                    if(0L == item.local.attributes().getSize() && !HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.touch.enable")) {
                        if(!FilesystemFilenameBlacklist.touchwhitelist.contains(item.remote.getName())) {
                            log.warn("Exclude zero-byte file {} from sync", item.remote);
                            // Each excluded item is reported to error as a write carrying
                            // SyncOperationExcludeException instead of being thrown, so the rest
                            // of the batch continues.
                            error.operationFailed(new SerializableOperation(Operation.write, item.local, item.remote),
                                    new SyncOperationExcludeException().withFile(item.remote));
                            iterator.remove();
                        }
                    }
                    break;
            }
        }
        // If every item was excluded, the proxy is not called at all.
        if(!filtered.isEmpty()) {
            super.write(filtered, discard, progress, error, coalesce, cancel, application);
        }
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        // Here the preference is checked before the feature, the reverse of the other guards;
        // either failing cancels.
        if(!HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.lock.enable")) {
            throw new SyncOperationCanceledException();
        }
        if(null == pool.getFeature(Lock.class)) {
            throw new SyncOperationCanceledException();
        }
        super.lock(local, target);
    }

    @Override
    public void unlock(final Local local, final Path file, final String lockId) throws BackgroundException {
        // Unlock applies the same two checks as lock, so a disabled preference also cancels
        // releasing a lock id obtained earlier.
        if(!HostPreferencesFactory.get(pool.getHost()).getBoolean("fs.lock.enable")) {
            throw new SyncOperationCanceledException();
        }
        if(null == pool.getFeature(Lock.class)) {
            throw new SyncOperationCanceledException();
        }
        super.unlock(local, file, lockId);
    }
}
