/*
 * Guards the wrapped sync operations by refusing to sync paths that the temporary-filename
 * blacklist matches, and hands every other call to the proxy superclass unchanged. Directory
 * creation and symlinks are refused outright for matching names. Writes of matching names are
 * refused only when their placeholder status reports the local state; matching files in any other
 * state are still written. A single call signals a refusal by throwing
 * SyncOperationExcludeException, while a batch write reports each refused item through the error
 * callback and keeps going.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklistChain;
import ch.iterate.mountainduck.fs.RegexFilesystemFilenameBlacklist;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationExcludeException;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemporaryExcludeSyncOperations extends ProxySyncOperations {
    private static final Logger log = LogManager.getLogger(TemporaryExcludeSyncOperations.class.getName());

    /**
     * Decides which remote paths count as temporary; the mkdir, symlink and both write checks all
     * consult it.
     */
    private final FilesystemFilenameBlacklist temporary;
    private final Host bookmark;
    private final MetadataService<Path> metadata;

    public TemporaryExcludeSyncOperations(final SyncOperations proxy, final Host bookmark,
                                          final MetadataService<Path> metadata) {
        // The default matcher chains the built-in temporary-name list with regular expressions
        // read from the bookmark property, which PreferencesReader turns into a list.
        this(proxy, bookmark, metadata, new FilesystemFilenameBlacklistChain(FilesystemFilenameBlacklist.temporary,
                new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(bookmark.getProperty("fs.filenames.temporary.host.regexp")))));
    }

    public TemporaryExcludeSyncOperations(final SyncOperations proxy, final Host bookmark,
                                          final MetadataService<Path> metadata, final FilesystemFilenameBlacklist temporary) {
        super(proxy);
        this.bookmark = bookmark;
        this.metadata = metadata;
        this.temporary = temporary;
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        if(temporary.contains(directory)) {
            log.warn("Exclude temporary file {} from sync", directory);
            throw new SyncOperationExcludeException().withFile(directory);
        }
        super.mkdir(local, directory);
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // Only the source path is tested; the link target is not checked against the blacklist.
        if(temporary.contains(source)) {
            log.warn("Exclude temporary file {} from sync", source);
            throw new SyncOperationExcludeException().withFile(source);
        }
        super.symlink(lsource, ltarget, source, target);
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        if(temporary.contains(target)) {
            // The status lookup happens only for names the blacklist matches. Only the local state
            // throws; every other state falls out of the switch and the write proceeds.
            switch(new PlaceholderStatusService(metadata).getStatus(target).getState()) {
                case local:
                    log.warn("Exclude temporary file {} from sync", target);
                    throw new SyncOperationExcludeException().withFile(target);
            }
        }
        super.write(local, target, application);
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress,
                      final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel,
                      final Application application) throws BackgroundException {
        // Works on a copy, so removing excluded items never alters the list the caller passed in.
        final List<TransferItem> filtered = new ArrayList<>(items);
        for(final Iterator<TransferItem> iterator = filtered.iterator(); iterator.hasNext(); ) {
            final TransferItem item = iterator.next();
            if(temporary.contains(item.remote)) {
                switch(new PlaceholderStatusService(metadata).getStatus(item.remote).getState()) {
                    case local:
                        log.warn("Exclude temporary file {} from sync", item);
                        // Each excluded item is reported as a failed write through the error
                        // callback rather than aborting the batch, so the remaining items still go
                        // through.
                        error.operationFailed(new SerializableOperation(Operation.write, item.local, item.remote), new SyncOperationExcludeException().withFile(item.remote));
                        // Removal goes through the iterator because the list is being walked;
                        // calling List.remove here would make the next iterator call throw
                        // ConcurrentModificationException.
                        iterator.remove();
                        break;
                    default:
                        log.debug("Write file {}", item);
                        break;
                }
            }
            else {
                log.debug("Write file {}", item);
            }
        }
        // If every item was excluded, or the input was empty, the wrapped write is skipped
        // entirely. Example: for three items where one is a temporary file in the local state, the
        // error callback gets one failure and super.write receives two items.
        if(!filtered.isEmpty()) {
            super.write(filtered, discard, progress, error, coalesce, cancel, application);
        }
    }
}
