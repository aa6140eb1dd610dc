/*
 * Picks a region without asking the user: it takes whichever region the set's iterator yields
 * first and ignores the default passed in.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.features.Location;

import java.util.Set;

public class DefaultRegionService implements RegionService {
    @Override
    public Location.Name select(final Set<Location.Name> regions, final Location.Name defaultRegion) {
        // An empty set yields Location.unknown rather than letting iterator().next() throw.
        if(regions.isEmpty()) {
            return Location.unknown;
        }
        // Return the first available
        return regions.iterator().next();
    }
}
