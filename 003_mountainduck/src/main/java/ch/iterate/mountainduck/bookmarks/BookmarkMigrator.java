package ch.iterate.mountainduck.bookmarks;

import ch.cyberduck.core.Collection;
import ch.cyberduck.core.Host;

/**
 * One migration pass that updates bookmarks in place and reports changes to the collection.
 */
public interface BookmarkMigrator {

    /**
     * Apply migration to list of bookmarks
     *
     * @param bookmarks List of bookmarks
     */
    void migrate(Collection<Host> bookmarks);
}
