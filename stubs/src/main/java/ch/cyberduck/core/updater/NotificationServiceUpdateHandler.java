/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.updater;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.notification.NotificationService;

import java.text.MessageFormat;

/**
 * Tells the user about an update with a notification whose identifier is the download URL
 */
public class NotificationServiceUpdateHandler implements UpdateChecker.Handler {

    private final NotificationService notification;
    private final UpdateChecker updater;

    public NotificationServiceUpdateHandler(final NotificationService notification, final UpdateChecker updater) {
        this.notification = notification;
        this.updater = updater;
    }

    @Override
    public boolean handle(final UpdateChecker.Update item) {
        notification.notify(LocaleFactory.localizedString("Update", "Main"), item.getUrl(),
                MessageFormat.format(LocaleFactory.localizedString("Version {0} is available", "Main"), item.getVersion()),
                LocaleFactory.localizedString("Check for Update…", "Main"));
        return true;
    }

    @Override
    public void quit() {
        //
    }
}
