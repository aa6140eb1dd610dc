/*
 * Turns background failures into user notifications, choosing what to do from the failure type
 * that DefaultFailureDiagnostics assigns. No notification is shown for failures on blacklisted
 * file names, for login, cancel and unsupported failures, for NotfoundException, or for network
 * failures unless a preference enables them. Quota failures get a notification with a help link.
 * Every path returns false from alert.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.DefaultProviderHelpService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Show failure notifications
 */
public class NotificationServiceAlertCallback implements AlertCallback {
    private static final Logger log = LogManager.getLogger(NotificationServiceAlertCallback.class);

    private final NotificationService notification;
    /**
     * Used only to classify each failure into a FailureDiagnostics.Type.
     */
    private final DefaultFailureDiagnostics diagnostics = new DefaultFailureDiagnostics();

    public NotificationServiceAlertCallback() {
        this(NotificationServiceFactory.get());
    }

    public NotificationServiceAlertCallback(final NotificationService notification) {
        this.notification = notification;
    }

    @Override
    public boolean alert(final Host bookmark, final BackgroundException failure) {
        // Only failures tied to a file can be filtered by name; host-level failures go straight to
        // classification.
        if(null != failure.getFile()) {
            if(FilesystemFilenameBlacklist.blacklist.contains(failure.getFile().getName())) {
                // Ignore alert for blacklisted files
                return false;
            }
        }
        log.warn("Display notification for failure {}", failure.toString());
        final FailureDiagnostics.Type type = diagnostics.determine(failure);
        switch(type) {
            // These types are logged but produce no notification.
            case login:
            case cancel:
            case unsupported:
                log.warn("Unhandled error {}", failure.toString());
                break;
            case quota:
                // A host-specific quota.notification.url is used when it is not blank; otherwise
                // the protocol's default help page becomes the link, labelled Review….
                notification.notify(BookmarkNameProvider.toString(bookmark),
                        StringUtils.isNotBlank(HostPreferencesFactory.get(bookmark).getProperty("quota.notification.url")) ?
                                HostPreferencesFactory.get(bookmark).getProperty("quota.notification.url") :
                                new DefaultProviderHelpService().help(bookmark.getProtocol()),
                        failure.getMessage(), failure.getDetail(false),
                        LocaleFactory.localizedString("Review…", "Localizable"));
                break;
            case network:
                // Network failures stay silent unless the preference is on. When it is, no break
                // follows, so the default branch handles them.
                if(!PreferencesFactory.get().getBoolean("connection.alert.notification.enable")) {
                    return false;
                }
                // Notify as any other failure
            default:
                // NotfoundException is never shown in this branch. The second argument is the
                // file's absolute path, or an empty string for a host-wide alert.
                if(!(failure instanceof NotfoundException)) {
                    notification.notify(BookmarkNameProvider.toString(bookmark),
                            null != failure.getFile() ? failure.getFile().getAbsolute() : StringUtils.EMPTY, // Host alert
                            failure.getMessage(), failure.getDetail(false));
                }
                break;
        }
        // Every branch ends with false, including after a notification has been posted.
        return false;
    }
}
