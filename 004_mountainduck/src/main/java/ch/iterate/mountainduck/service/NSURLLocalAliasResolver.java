/*
 * Turns local files into bookmark strings and back, using the platform bookmark resolver.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.local.FilesystemBookmarkResolver;
import ch.cyberduck.core.local.FilesystemBookmarkResolverFactory;

public class NSURLLocalAliasResolver implements LocalAliasResolver {

    private final FilesystemBookmarkResolver<NSURL> resolver = FilesystemBookmarkResolverFactory.get();

    @Override
    public String create(final Local file) {
        // A file that already carries a bookmark reuses it; a new one is created only when none is
        // set.
        if(null == file.getBookmark()) {
            // Create bookmark
            return resolver.create(file);
        }
        return file.getBookmark();
    }

    @Override
    public Local resolve(final String bookmark) {
        final NSURL resolved;
        try {
            // A denied resolution is logged and returned as null, as is a bookmark that resolves
            // to nothing, so callers must handle null.
            resolved = resolver.resolve(bookmark);
        }
        catch(AccessDeniedException e) {
            log.warn("Failure resolving alias {} with {}", bookmark, resolver);
            return null;
        }
        if(null == resolved) {
            return null;
        }
        // The resolved file keeps the bookmark it came from, so a later create returns that same
        // string instead of building a new one.
        return LocalFactory.get(resolved.path()).setBookmark(bookmark);
    }
}
