/*
 * Status contract for directories that also reads and writes a last-updated time per path, which
 * implementations can compare against an expiry.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;

import java.util.EnumSet;

public interface DirectoryIndexStatusService extends FileStatusService {
    @Override
    Status getStatus(final Path directory, final EnumSet<Status.Flags> flags);

    Long getLastUpdated(final Path server);

    void setLastUpdated(final Path server, final Long time);
}
