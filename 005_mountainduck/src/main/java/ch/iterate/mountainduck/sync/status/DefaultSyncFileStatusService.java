/*
 * Works out a file's sync state by asking several sources in a fixed order: a metadata write in
 * progress, activity in the sync queue, recorded application or quota errors, and then the local
 * placeholder and cache state. The first source that reports a deciding state wins. When a
 * directory is synced and recursive status is asked for, getRecursively lists the cached children
 * and calls getStatus on each one, so getStatus and getRecursively recurse down the cached tree. A
 * folder then shows the first child state that is not synced.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Determine current synchronisation status
 */
public class DefaultSyncFileStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(DefaultSyncFileStatusService.class.getName());

    private final CacheFindCallback cache;
    private final MetadataService<Path> metadata;
    private final SyncQueueStatusService queue;
    private final SyncOption option;

    public DefaultSyncFileStatusService(final SyncQueue queue,
                                        final CacheFindCallback cache,
                                        final MetadataService<Path> metadata,
                                        final SyncOption option) {
        this.cache = cache;
        this.metadata = metadata;
        // Wraps the raw sync queue together with the metadata store, so queue activity can be
        // reported as a Status.
        this.queue = new SyncQueueStatusService(queue, metadata);
        this.option = option;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        log.debug("Get status for {}", file);
        // Check metadata save in progress
        final Status write = new MetadataInProgressStatusService(metadata).getStatus(file, flags);
        switch(write.getState()) {
            case inprogress:
                log.debug("Return status {} for {} from metadata", write, file);
                return write;
            default:
                // Check queue
                final Status inqueue = queue.getStatus(file, flags);
                switch(inqueue.getState()) {
                    case inprogress:
                        log.debug("Return sync queue status {} for file {}", inqueue, file);
                        return inqueue;
                    default:
                        // Check failed operations
                        final Status err = new ErrorStatusService(metadata).getStatus(file, flags);
                        switch(err.getState()) {
                            case error:
                                // Only application or quota exceptions return the error status
                                // here; an error made only of other exception types falls through
                                // to the placeholder check, which then decides the result.
                                for(SerializableOperationException e : err.getExceptions()) {
                                    switch(e.getType()) {
                                        case application:
                                        case quota:
                                            log.debug("Return status {} for file {}", err, file);
                                            // Application level error. Return here before directory listing.
                                            return err;
                                    }
                                }
                        }
                        // Check if local placeholder
                        final Status placeholder = new LocalCacheStatusService(cache, metadata).getStatus(file, flags);
                        switch(placeholder.getState()) {
                            case synced:
                                // Recursion happens only for synced directories with the recursive
                                // flag; files and non-recursive requests get the placeholder
                                // status as it is.
                                if(file.isDirectory() && flags.contains(Status.Flags.recursive)) {
                                    final Status recursively = this.getRecursively(file);
                                    log.debug("Return recursive status {} for {}", recursively, file);
                                    return recursively;
                                }
                        }
                        log.debug("Return status {} for file {}", placeholder, file);
                        return placeholder;
                }
        }
    }

    private Status getRecursively(final Path directory) {
        try {
            // A directory the sync option includes is reported synced straight away, without
            // listing or checking any children.
            if(option.include(directory)) {
                // Not calculating status
                return new Status(SyncState.synced, EnumSet.of(Status.Flags.recursive));
            }
            // For recursively calculating folder status, check children
            final List<TransferItem> list = cache.list(directory);
            // Puts files before directories so that a child file that is not synced ends the scan
            // before any subdirectory is descended; List.sort is stable, so [dirA, f1, dirB, f2]
            // becomes [f1, f2, dirA, dirB].
            list.sort(new Comparator<TransferItem>() {
                @Override
                public int compare(final TransferItem o1, final TransferItem o2) {
                    if(o1.remote.isFile() && o2.remote.isDirectory()) {
                        return -1;
                    }
                    if(o1.remote.isDirectory() && o2.remote.isFile()) {
                        return 1;
                    }
                    return 0;
                }
            });
            for(TransferItem item : list) {
                // Each child is checked with the recursive flag, so nested directories are
                // descended as deep as the cached tree goes.
                final Status s = this.getStatus(item.remote, EnumSet.of(Status.Flags.recursive));
                // Error, remote, inprogress and placeholder all fall through to return the child's
                // status; any other state lets the loop move on to the next child.
                switch(s.getState()) {
                    case error:
                        // return first found child error to make folder have error state
                    case remote:
                        // return first found child with remote location
                    case inprogress:
                        // return first found child with activity in progress
                    case placeholder:
                        // Directory contains remote children
                        return s;
                }
            }
        }
        catch(BackgroundException e) {
            // A failed cache listing is only logged, and the directory then counts as synced.
            log.error("Failure {} listing directory in cache", e.toString());
        }
        return new Status(SyncState.synced, EnumSet.of(Status.Flags.recursive));
    }
}
