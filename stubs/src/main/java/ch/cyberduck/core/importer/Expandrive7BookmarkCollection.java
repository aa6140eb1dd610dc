/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of ExpanDrive 7
 */
public class Expandrive7BookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.expandrive.ExpanDrive7";
    }

    @Override
    public String getName() {
        return "ExpanDrive 7";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/ExpanDrive/expandrive7.favorites.js";
    }
}
