/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.Location;

import java.util.Set;

/**
 * Asks the user for the region of a new container
 */
public interface LocationCallback {

    /**
     * @return Region chosen
     * @throws ConnectionCanceledException When the user cancels
     */
    Location.Name select(Host bookmark, String title, String message, Set<Location.Name> regions, Location.Name defaultRegion) throws ConnectionCanceledException;
}
