/*
 * Posts a notification when a filesystem is mounted or unmounted. Each event is gated by its own
 * preference. The notification is titled with the bookmark name, keyed by the host's UUID, and its
 * message is formatted with the host name.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.text.MessageFormat;

public class NotificationFilesystemMountRegistryListener implements FilesystemMountRegistry.Listener {

    private final NotificationService notification = NotificationServiceFactory.get();

    @Override
    public void mounted(Filesystem fs) {
        // The preference is read on every event, so turning it off applies to the next mount
        // without re-registering the listener.
        if(PreferencesFactory.get().getBoolean("connection.mount.notification.enable")) {
            // The localized message gets the host name substituted in; the localized Show label is
            // passed as the last argument.
            notification.notify(BookmarkNameProvider.toString(fs.getHost()), fs.getHost().getUuid(),
                    MessageFormat.format(LocaleFactory.localizedString("Filesystem mounted",
                            "Disk"), fs.getHost().getHostname()),
                    BookmarkNameProvider.toString(fs.getHost()), LocaleFactory.localizedString("Show", "Localizable"));
        }
    }

    @Override
    public void unmounted(Filesystem fs) {
        if(PreferencesFactory.get().getBoolean("connection.unmount.notification.enable")) {
            // Same arguments as in mounted, except that no Show label is passed here.
            notification.notify(BookmarkNameProvider.toString(fs.getHost()), fs.getHost().getUuid(),
                    MessageFormat.format(LocaleFactory.localizedString("Filesystem unmounted",
                            "Disk"), fs.getHost().getHostname()),
                    BookmarkNameProvider.toString(fs.getHost()));
        }
    }
}
