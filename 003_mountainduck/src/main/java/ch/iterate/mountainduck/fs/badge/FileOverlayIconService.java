package ch.iterate.mountainduck.fs.badge;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;

/**
 * Chooses which overlay badge the file manager shows for each path.
 */
public interface FileOverlayIconService {
    /**
     * Resolve the badge to use for a given path and status flags
     *
     * @param path   File path
     * @param status Status of path
     * @return Badge identifier
     */
    Badge getBadge(Path path, FileStatusService.Status status);

    /**
     * File overlay icon identifier
     */
    enum Badge {
        online,
        uptodate,
        synced,
        inprogress,
        error,
        ignored,
        paused,
        malicious
    }
}
