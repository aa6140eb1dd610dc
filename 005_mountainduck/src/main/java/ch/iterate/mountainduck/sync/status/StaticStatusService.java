/*
 * Returns the Status given at construction for every path, ignoring the path and handing out the
 * same instance on each call.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.status.FileStatusService;

public final class StaticStatusService implements FileStatusService {

    private final Status status;

    public StaticStatusService(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus(final Path file) {
        return status;
    }
}
