/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Find;

/**
 * Existence of a file from the listing of its parent folder
 */
public class DefaultFindFeature implements Find {

    private final Session<?> session;

    public DefaultFindFeature(final Session<?> session) {
        this.session = session;
    }

    @Override
    public boolean find(final Path file, final ListProgressListener listener) throws BackgroundException {
        if(file.isRoot()) {
            return true;
        }
        try {
            new DefaultAttributesFinderFeature(session).find(file, listener);
            return true;
        }
        catch(NotfoundException e) {
            return false;
        }
    }
}
