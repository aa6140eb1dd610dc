/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.bookmarkresolver.class
 */
public class FilesystemBookmarkResolverFactory extends Factory<FilesystemBookmarkResolver> {

    protected FilesystemBookmarkResolverFactory() {
        super("factory.bookmarkresolver.class");
    }

    @SuppressWarnings("unchecked")
    public static <T> FilesystemBookmarkResolver<T> get() {
        return (FilesystemBookmarkResolver<T>) new FilesystemBookmarkResolverFactory().create();
    }
}
