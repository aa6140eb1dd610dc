package ch.iterate.mountainduck.service;

import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.Location;

import java.util.Set;

/**
 * Implementations may throw ConnectionCanceledException when the choice is cancelled.
 */
public interface RegionService {
    /**
     * Allows the user to select a region
     *
     * @param locations Available regions
     * @param preselect Preselect region
     * @return Selected region
     */
    Location.Name select(Set<Location.Name> locations, Location.Name preselect) throws ConnectionCanceledException;
}
