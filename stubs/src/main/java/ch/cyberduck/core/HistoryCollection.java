/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

/**
 * Recently connected bookmarks, one .duck file each in the History folder of the support folder
 */
public class HistoryCollection extends AbstractFolderHostCollection {

    private static HistoryCollection DEFAULT_COLLECTION;

    public static synchronized HistoryCollection defaultCollection() {
        if(null == DEFAULT_COLLECTION) {
            DEFAULT_COLLECTION = new HistoryCollection(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), "History"));
        }
        return DEFAULT_COLLECTION;
    }

    public HistoryCollection(final Local folder) {
        super(folder);
    }
}
