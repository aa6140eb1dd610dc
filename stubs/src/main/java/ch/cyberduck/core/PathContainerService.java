/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Top level folders below the root are containers (buckets, volumes).
 */
public class PathContainerService {

    public boolean isContainer(final Path file) {
        if(file.isRoot()) {
            return false;
        }
        return file.getParent().isRoot();
    }
}
