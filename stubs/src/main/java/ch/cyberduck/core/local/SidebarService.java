/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

/**
 * Items in the file manager sidebar
 */
public interface SidebarService {

    void add(Local file, String name) throws LocalAccessDeniedException;

    void remove(Local file) throws LocalAccessDeniedException;

    enum List {
        volume,
        favorite
    }
}
