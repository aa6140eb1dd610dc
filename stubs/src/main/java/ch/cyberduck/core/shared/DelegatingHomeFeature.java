/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Home;

/**
 * First folder found by the given features, else the root
 */
public class DelegatingHomeFeature implements Home {

    private final Home[] features;

    public DelegatingHomeFeature(final Home... features) {
        this.features = features;
    }

    @Override
    public Path find() throws BackgroundException {
        for(Home feature : features) {
            final Path home = feature.find();
            if(null != home) {
                return home;
            }
        }
        return Home.root();
    }
}
