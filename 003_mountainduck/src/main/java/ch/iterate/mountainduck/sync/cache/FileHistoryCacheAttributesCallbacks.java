/*
 * Wraps another attribute callback and records remote file updates in the file history after the
 * wrapped setattr reports success. When the update prunes a regular file, it adds a history entry
 * for a remote write. If the metadata notification preference is on, it also posts a notification
 * naming the bookmark and the file's mounted location. Attribute reads pass straight through to
 * the wrapped callback.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.Operation;

public class FileHistoryCacheAttributesCallbacks implements CacheAttributesCallback {
    /**
     * Preferences and the notification service are obtained from their factories once per
     * instance.
     */
    private final Preferences preferences = PreferencesFactory.get();
    private final NotificationService notification = NotificationServiceFactory.get();

    /**
     * Wrapped callback that performs the actual attribute update and read.
     */
    private final CacheAttributesCallback proxy;
    private final Host bookmark;
    private final FileHistory history;
    private final MetadataService<Path> metadata;
    /**
     * Maps a remote path to its location under the mount, used both for the history item and for
     * the notification.
     */
    private final MountResolver mount;

    public FileHistoryCacheAttributesCallbacks(final CacheAttributesCallback proxy, final Host bookmark, final FileHistory history, final MetadataService<Path> metadata, final MountResolver mount) {
        this.proxy = proxy;
        this.bookmark = bookmark;
        this.history = history;
        this.metadata = metadata;
        this.mount = mount;
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        // History and notification depend on the wrapped call. A false result is returned
        // unchanged, with no side effects.
        if(proxy.setattr(file, attributes, prune)) {
            if(file.isFile()) {
                // Only regular files updated with prune set are recorded. Directories, and updates
                // without prune, still return true without a history entry.
                if(prune) {
                    // The entry records the remote path, its resolved mount location, a remote
                    // origin and a write operation.
                    history.add(new FileHistory.Item(file, mount.resolve(file), FileHistory.Item.Origin.remote, Operation.write));
                    // The preference is read on each qualifying update, not at construction.
                    if(preferences.getBoolean("fs.sync.notification.metadata")) {
                        notification.notify(BookmarkNameProvider.toString(bookmark), mount.resolve(file).getAbsolute(),
                                LocaleFactory.localizedString("File Updated", "Disk"), file.getName(),
                                LocaleFactory.localizedString("Show", "Localizable"));
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        // Reads have no history side effect and go straight to the wrapped callback.
        return proxy.getattr(file);
    }
}
