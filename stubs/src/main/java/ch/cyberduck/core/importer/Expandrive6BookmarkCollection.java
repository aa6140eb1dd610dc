/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of ExpanDrive 6
 */
public class Expandrive6BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.expandrive.ExpanDrive6";
    }

    @Override
    public String getName() {
        return "ExpanDrive 6";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/ExpanDrive/expandrive6.favorites.js";
    }
}
