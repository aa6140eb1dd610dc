/*
 * Wraps a delete callback and records every path that the wrapped delete reports as removed in the
 * file history, as a remote delete. When the delete notification preference is on, it also
 * notifies once per removed path.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.Operation;

import java.util.Set;

public class FileHistoryCacheDeleteCallback implements CacheDeleteCallback {
    private final Preferences preferences = PreferencesFactory.get();
    private final NotificationService notification = NotificationServiceFactory.get();

    /**
     * Wrapped callback whose returned set decides what gets recorded.
     */
    private final CacheDeleteCallback proxy;
    private final Host bookmark;
    private final FileHistory history;
    private final MountResolver mount;

    public FileHistoryCacheDeleteCallback(final CacheDeleteCallback proxy, final Host bookmark, final FileHistory history, final MountResolver mount) {
        this.proxy = proxy;
        this.bookmark = bookmark;
        this.history = history;
        this.mount = mount;
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // The proxy's result drives everything. An empty set adds no history and sends no
        // notification.
        final Set<Path> deleted = proxy.delete(timestamp, file);
        // For example, a result of three paths gives three history entries and, with the
        // preference on, three notifications.
        for(Path f : deleted) {
            history.add(new FileHistory.Item(f, mount.resolve(f), FileHistory.Item.Origin.remote, Operation.delete));
            // The preference is read again for each path.
            if(preferences.getBoolean("fs.sync.notification.delete")) {
                notification.notify(BookmarkNameProvider.toString(bookmark), mount.resolve(f).getAbsolute(),
                        LocaleFactory.localizedString("File Deleted", "Disk"), f.getName());
            }
        }
        // The proxy's set is returned as it is, so callers see exactly what was removed.
        return deleted;
    }
}
