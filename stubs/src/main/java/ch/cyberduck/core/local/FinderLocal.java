/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;

/**
 * Local file of the desktop file manager; on this machine a plain local file
 */
public class FinderLocal extends Local {

    public FinderLocal(final String path) {
        super(path);
    }

    public FinderLocal(final String parent, final String name) {
        super(parent, name);
    }

    public FinderLocal(final Local parent, final String name) {
        super(parent, name);
    }
}
