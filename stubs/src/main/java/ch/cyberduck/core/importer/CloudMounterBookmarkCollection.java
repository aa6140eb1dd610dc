/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

/**
 * Bookmarks of CloudMounter
 */
public class CloudMounterBookmarkCollection extends UnsupportedFormatBookmarkCollection {

    @Override
    public String getBundleIdentifier() {
        return "com.eltima.cloudmounter";
    }

    @Override
    public String getName() {
        return "CloudMounter";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/com.eltima.cloudmounter/Favorites.plist";
    }
}
