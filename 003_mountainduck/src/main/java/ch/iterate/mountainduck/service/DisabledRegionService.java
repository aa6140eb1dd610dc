package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.features.Location;

import java.util.Set;

/**
 * Never consults the controller or the offered regions, even when the set is empty.
 */
public class DisabledRegionService implements RegionService {

    @Override
    public Location.Name select(final Controller controller, final Set<Location.Name> regions) {
        // No region is chosen; return a name without an identifier
        return new Location.Name(null);
    }
}
