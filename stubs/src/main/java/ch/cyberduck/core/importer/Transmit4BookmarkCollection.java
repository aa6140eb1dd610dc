/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of Transmit
 */
public class Transmit4BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.panic.Transmit";
    }

    @Override
    public String getName() {
        return "Transmit";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/Transmit/Favorites/Favorites.xml";
    }
}
