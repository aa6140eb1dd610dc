/*
 * Rewrites the remote Path handed to each overridden sync call so it carries the attributes stored
 * for it in the metadata service, then passes the call on to the wrapped SyncOperations.
 * toAttributes is the one lookup step that each override goes through. When stored metadata
 * exists, its version id and file id are cleared; when none exists, the path keeps its own
 * attributes. Batch variants rewrite each TransferItem in place before delegating. Rename resolves
 * only the source and sends the target with empty attributes.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataResolveSyncOperations extends ProxySyncOperations {
    private static final Logger log = LogManager.getLogger(MetadataResolveSyncOperations.class.getName());

    /**
     * Source of stored attributes, queried once per path on each overridden call; nothing is
     * cached in this class.
     */
    private final MetadataService<Path> metadata;

    public MetadataResolveSyncOperations(final SyncOperations proxy, final MetadataService<Path> service) {
        super(proxy);
        this.metadata = service;
    }

    /**
     * Returns the attributes to attach to file: the stored entry when the metadata service has
     * one, otherwise file.attributes() unchanged.
     */
    private PathAttributes toAttributes(final Path file) {
        PathAttributes attr = metadata.getMetadata(file);
        // Identity comparison against the EMPTY sentinel, so only that exact instance means "no
        // stored metadata"; an equal but distinct empty object falls through to the else branch.
        if(PathAttributes.EMPTY == attr) {
            // No stored metadata, keep the attributes of the file
            attr = file.attributes();
        }
        else {
            // The stored attributes are forwarded without version id or file id, so the path
            // passed on carries neither identifier even when the metadata recorded one.
            if(null != attr.getVersionId()) {
                log.debug("Nullify version for {}", file);
                attr.setVersionId(null);
            }
            // Cleared independently of the version id, so an entry holding only one of the two
            // identifiers still loses it.
            if(null != attr.getFileId()) {
                log.debug("Nullify file id for {}", file);
                attr.setFileId(null);
            }
        }
        return attr;
    }

    @Override
    public void purge(final Local local, final Path target) throws BackgroundException {
        // The lookup uses the incoming target, and the delegate receives a path built from it with
        // the resolved attributes.
        super.purge(local, target.withAttributes(this.toAttributes(target)));
    }

    @Override
    public void read(final Local target, final Path source) throws BackgroundException {
        super.read(target, source.withAttributes(this.toAttributes(source)));
    }

    @Override
    public void read(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        for(TransferItem item : items) {
            // The remote of each item in the caller's list is replaced, so after the call returns
            // the caller's items hold the resolved paths.
            item.setRemote(item.remote.withAttributes(this.toAttributes(item.remote)));
        }
        super.read(items, discard, progress, error, cancel);
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        super.write(local, target.withAttributes(this.toAttributes(target)), application);
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        for(TransferItem item : items) {
            item.setRemote(item.remote.withAttributes(this.toAttributes(item.remote)));
        }
        super.write(items, discard, progress, error, coalesce, cancel, application);
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        super.delete(local, target.withAttributes(this.toAttributes(target)), lockId, status);
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback listener) throws BackgroundException {
        // The loop variable is typed as TransferItem because only remote and setRemote are used;
        // the lock ids of the LockTransferItem entries stay as they are.
        for(TransferItem item : items) {
            item.setRemote(item.remote.withAttributes(this.toAttributes(item.remote)));
        }
        super.delete(items, listener);
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Only the source is resolved; the target goes out with PathAttributes.EMPTY, so no stored
        // attributes, version id or file id for the destination name reach the wrapped rename.
        super.rename(local, ltarget, source.withAttributes(this.toAttributes(source)), target.withAttributes(PathAttributes.EMPTY), lockId, status);
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback listener) throws BackgroundException {
        // Same resolution as the status-based rename, with the discard listener passed through in
        // place of the status.
        super.rename(local, ltarget, source.withAttributes(this.toAttributes(source)), target.withAttributes(PathAttributes.EMPTY), lockId, listener);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        super.mkdir(local, directory.withAttributes(this.toAttributes(directory)));
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        super.timestamp(local, target.withAttributes(this.toAttributes(target)), ctime, mtime, atime);
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        super.chmod(local, target.withAttributes(this.toAttributes(target)), permission);
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // Unlike rename, both ends of a symlink are resolved, each through its own metadata
        // lookup.
        super.symlink(lsource, ltarget, source.withAttributes(this.toAttributes(source)), target.withAttributes(this.toAttributes(target)));
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        super.lock(local, target.withAttributes(this.toAttributes(target)));
    }

    @Override
    public void unlock(final Local local, final Path file, final String lockId) throws BackgroundException {
        super.unlock(local, file.withAttributes(this.toAttributes(file)), lockId);
    }
}
