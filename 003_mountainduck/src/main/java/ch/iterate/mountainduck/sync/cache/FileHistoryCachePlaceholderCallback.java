/*
 * Wraps another placeholder callback so that a placeholder it reports as created is also recorded
 * in the file history and, if enabled, announced with a notification. placeholder calls the
 * wrapped callback first. Only when that returns true and the parent directory has indexed
 * metadata does it add a remote-origin write entry to the history. It then checks a preference and
 * a filename exclusion list before notifying. The return value always equals the wrapped
 * callback's result.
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
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.Operation;

public class FileHistoryCachePlaceholderCallback implements CachePlaceholderCallback {

    private final Preferences preferences = PreferencesFactory.get();

    private final NotificationService notification = NotificationServiceFactory.get();

    /**
     * Wrapped callback that creates the placeholder; its boolean result decides whether any
     * history or notification work happens here.
     */
    private final CachePlaceholderCallback proxy;

    private final Host bookmark;
    private final FileHistory history;
    private final MetadataService<Path> metadata;
    private final MountResolver mount;

    public FileHistoryCachePlaceholderCallback(final CachePlaceholderCallback proxy,
                                               final Host bookmark,
                                               final FileHistory history,
                                               final MetadataService<Path> metadata,
                                               final MountResolver mount) {
        this.proxy = proxy;
        this.bookmark = bookmark;
        this.history = history;
        this.metadata = metadata;
        this.mount = mount;
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        // Delegation comes first, so a failed or refused placeholder leaves no history entry and
        // raises no notification.
        if(proxy.placeholder(file, attr)) {
            final Path directory = file.getParent();
            // When metadata.read returns null for the parent directory, the placeholder still
            // counts as created but gets no history entry and no notification.
            if(null != metadata.read(directory, MetadataStorage.Key.indexed)) {
                history.add(new FileHistory.Item(file,
                        mount.resolve(file), FileHistory.Item.Origin.remote, Operation.write));
                // The preference and the exclusion list gate only the notification; the history
                // entry above is already added either way.
                if(preferences.getBoolean("fs.sync.notification.placeholder")
                        && !FilesystemFilenameBlacklist.placeholdernotificationexclude.contains(file)) {
                    // Passes the bookmark's display name, the absolute path of the file resolved
                    // through the mount, a localized title, the file name and a localized action
                    // label.
                    notification.notify(BookmarkNameProvider.toString(
                                    bookmark), mount.resolve(file).getAbsolute(),
                            LocaleFactory.localizedString("File Added", "Disk"),
                            file.getName(),
                            LocaleFactory.localizedString("Show", "Localizable")
                    );
                }
            }
            // True even when history and notification were skipped, because the wrapped callback
            // succeeded.
            return true;
        }
        return false;
    }
}
