/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Home;

import org.apache.commons.lang3.StringUtils;

/**
 * Attributes of a file from the listing of its parent folder
 */
public class DefaultAttributesFinderFeature implements AttributesFinder {

    private final Session<?> session;

    public DefaultAttributesFinderFeature(final Session<?> session) {
        this.session = session;
    }

    @Override
    public PathAttributes find(final Path file, final ListProgressListener listener) throws BackgroundException {
        if(file.isRoot()) {
            return Home.root().attributes();
        }
        final AttributedList<Path> list = session.getFeature(ListService.class).list(file.getParent(),
                null == listener ? new DisabledListProgressListener() : listener);
        Path found = null;
        for(Path f : list) {
            if(StringUtils.equals(f.getName(), file.getName())) {
                // Prefer the entry of the same kind
                if(null == found || f.isDirectory() == file.isDirectory()) {
                    found = f;
                }
            }
        }
        if(null == found) {
            throw new NotfoundException(file.getAbsolute());
        }
        return found.attributes();
    }
}
