/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Home;

import org.apache.commons.lang3.StringUtils;

/**
 * Working directory after connecting: the home folder of the session, which takes the default path
 * of the bookmark into account; without one the default path of the bookmark, else the root.
 */
public class DefaultHomeFinderService implements Home {

    private final Session<?> session;

    public DefaultHomeFinderService(final Session<?> session) {
        this.session = session;
    }

    @Override
    public Path find() throws BackgroundException {
        final Home feature = session.getFeature(Home.class);
        if(null != feature) {
            // The home of the session takes the default path of the bookmark into account
            final Path home = feature.find();
            if(null != home) {
                return home;
            }
        }
        final String path = session.getHost().getDefaultPath();
        if(StringUtils.isNotBlank(path)) {
            return DefaultPathHomeFeature.toPath(Home.root(), path);
        }
        return Home.root();
    }
}
