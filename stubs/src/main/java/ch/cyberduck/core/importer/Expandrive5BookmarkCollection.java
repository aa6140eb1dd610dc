/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of ExpanDrive 5
 */
public class Expandrive5BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.expandrive.ExpanDrive5";
    }

    @Override
    public String getName() {
        return "ExpanDrive 5";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/ExpanDrive/expandrive5.favorites.js";
    }
}
