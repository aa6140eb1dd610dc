/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Find;

/**
 * Looks the file up in the cached listing of its parent and asks the server only when the parent is not cached
 */
public class CachingFindFeature implements Find {

    private final Session<?> session;
    private final Cache<Path> cache;
    private final Find delegate;

    public CachingFindFeature(final Session<?> session, final Cache<Path> cache, final Find delegate) {
        this.session = session;
        this.cache = cache;
        this.delegate = delegate;
    }

    @Override
    public boolean find(final Path file, final ListProgressListener listener) throws BackgroundException {
        if(!file.isRoot()) {
            final Path directory = file.getParent();
            if(cache.isValid(directory)) {
                return null != cache.get(directory).find(cache.reference(file));
            }
        }
        return delegate.find(file, listener);
    }

    @Override
    public String toString() {
        return "CachingFindFeature{session=" + session + ", delegate=" + delegate + '}';
    }
}
