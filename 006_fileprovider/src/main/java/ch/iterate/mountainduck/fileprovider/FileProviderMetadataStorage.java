/*
 * Key-value metadata store kept per bookmark in its own database file.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.preferences.LocalSupportDirectoryFinderFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.KeyValueStoreMetadataStorage;

public class FileProviderMetadataStorage extends KeyValueStoreMetadataStorage {
    public FileProviderMetadataStorage(final Host bookmark) {
        super(file(bookmark));
    }

    static Local file(final Host bookmark) {
        // Path is <support directory>/<fs.sync.folder.name>/<bookmark UUID>/metadata.db, so each
        // bookmark gets a separate database.
        return LocalFactory.get(
                LocalFactory.get(
                        LocalFactory.get(LocalSupportDirectoryFinderFactory.get().find(),
                                PreferencesFactory.get().getProperty("fs.sync.folder.name")),
                        bookmark.getUuid()
                ), "metadata.db"
        );
    }
}
