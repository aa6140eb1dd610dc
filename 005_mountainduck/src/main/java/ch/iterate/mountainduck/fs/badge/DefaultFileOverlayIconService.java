/*
 * Maps a file and its sync status to the badge shown over its icon. A verdict on the file's
 * attributes is checked first: pending gives in progress and malicious gives malicious, while any
 * other verdict falls through to the status. The status state then decides the badge. The sync
 * queue's own state can turn in-progress or unlisted states into paused, and the sync option
 * separates files chosen for sync from files that are only cached.
 */
package ch.iterate.mountainduck.fs.badge;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class DefaultFileOverlayIconService implements FileOverlayIconService {

    private final SyncQueue queue;
    private final SyncOption sync;

    public DefaultFileOverlayIconService(final SyncQueue queue, SyncOption sync) {
        this.queue = queue;
        this.sync = sync;
    }

    @Override
    public Badge getBadge(final Path file, final FileStatusService.Status status) {
        if(null != file.attributes().getVerdict()) {
            switch(file.attributes().getVerdict()) {
                case pending:
                    return Badge.inprogress;
                case malicious:
                    return Badge.malicious;
            }
        }
        // States not named in this switch reach the default branch.
        switch(status.getState()) {
            case synced:
                if(sync.include(file)) {
                    return Badge.synced;
                }
                // Show file is up-to-date if included in local cache but not set explicitly in synchronization
                return Badge.uptodate;
            case inprogress:
                switch(queue.getStatus()) {
                    case paused:
                    case stopped:
                        return Badge.paused;
                    default:
                        return Badge.inprogress;
                }
            case error:
                return Badge.error;
            case placeholder:
            case remote:
                return Badge.online;
            default:
                // Only a paused queue changes the default case. A stopped queue here yields
                // ignored, whereas the in-progress case above shows paused for both paused and
                // stopped.
                switch(queue.getStatus()) {
                    case paused:
                        return Badge.paused;
                }
                return Badge.ignored;
        }
    }
}
