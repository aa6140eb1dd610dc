/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

/**
 * Bookmarks mounted when the application last quit, one .session file each in the Sessions folder of the support
 * folder
 */
public class SessionsCollection extends AbstractFolderHostCollection {

    private static SessionsCollection DEFAULT_COLLECTION;

    public static synchronized SessionsCollection defaultCollection() {
        if(null == DEFAULT_COLLECTION) {
            DEFAULT_COLLECTION = new SessionsCollection(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), "Sessions"));
        }
        return DEFAULT_COLLECTION;
    }

    public SessionsCollection(final Local folder) {
        super(folder, "session");
    }
}
