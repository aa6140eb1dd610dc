/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.features.Home;

/**
 * Working directory stored with the bookmark
 */
public class WorkdirHomeFeature implements Home {

    private final Host host;

    public WorkdirHomeFeature(final Host host) {
        this.host = host;
    }

    /**
     * @return Stored working directory or null
     */
    @Override
    public Path find() {
        return host.getWorkdir();
    }
}
