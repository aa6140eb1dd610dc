/*
 * When a download stream closes, posts a notification if the transfer status is complete and the
 * download notification preference is on. The notification is built from the bookmark name, the
 * file's path and name, and localized texts.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;

public class NotificationDownloadCloseCallback implements CloseCallback {

    private final Host bookmark;

    public NotificationDownloadCloseCallback(final Host bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) {
        // Incomplete transfers close silently. The stream and mode arguments are not used.
        if(status.isComplete()) {
            // The preference is read on every close, so a changed setting applies to the next
            // close.
            if(PreferencesFactory.get().getBoolean("fs.sync.notification.download")) {
                NotificationServiceFactory.get().notify(BookmarkNameProvider.toString(bookmark), file.getAbsolute(),
                        LocaleFactory.localizedString("Download complete", "Status"), file.getName(), LocaleFactory.localizedString("Show", "Localizable")
                );
            }
        }
    }
}
