/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of ExpanDrive 4
 */
public class Expandrive4BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.expandrive.ExpanDrive4";
    }

    @Override
    public String getName() {
        return "ExpanDrive 4";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/ExpanDrive/expandrive4.favorites.js";
    }
}
