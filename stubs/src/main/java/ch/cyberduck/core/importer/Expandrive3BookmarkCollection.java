/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of ExpanDrive 3
 */
public class Expandrive3BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.expandrive.ExpanDrive3";
    }

    @Override
    public String getName() {
        return "ExpanDrive 3";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/ExpanDrive/favorites.js";
    }
}
