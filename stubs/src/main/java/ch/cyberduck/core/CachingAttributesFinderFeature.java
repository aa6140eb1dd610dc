/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;

/**
 * Attributes from the cached listing of the parent, from the server when the parent is not cached
 */
public class CachingAttributesFinderFeature implements AttributesFinder {

    private final Session<?> session;
    private final Cache<Path> cache;
    private final AttributesFinder delegate;

    public CachingAttributesFinderFeature(final Session<?> session, final Cache<Path> cache, final AttributesFinder delegate) {
        this.session = session;
        this.cache = cache;
        this.delegate = delegate;
    }

    @Override
    public PathAttributes find(final Path file, final ListProgressListener listener) throws BackgroundException {
        if(!file.isRoot()) {
            final Path directory = file.getParent();
            if(cache.isValid(directory)) {
                final Path found = cache.get(directory).find(cache.reference(file));
                if(null == found) {
                    throw new NotfoundException(file.getAbsolute());
                }
                return found.attributes();
            }
        }
        return delegate.find(file, listener);
    }

    @Override
    public String toString() {
        return "CachingAttributesFinderFeature{session=" + session + ", delegate=" + delegate + '}';
    }
}
