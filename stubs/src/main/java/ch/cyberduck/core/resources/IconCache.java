/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.resources;

import ch.cyberduck.core.Path;

/**
 * Icons by name and size
 *
 * @param <I> Image type of the host
 */
public interface IconCache<I> {

    /**
     * @param size Width and height in points
     */
    I iconNamed(String name, int size);

    /**
     * @return Icon for the kind of the file
     */
    I fileIcon(Path file, int size);
}
