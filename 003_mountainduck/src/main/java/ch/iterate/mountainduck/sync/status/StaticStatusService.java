/*
 * Returns the same Status instance given at construction for every path and flag set, which suits
 * a fixed default or the end of a chain.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;

import java.util.EnumSet;

public final class StaticStatusService implements FileStatusService {
    private final Status status;

    public StaticStatusService(final Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        return status;
    }
}
