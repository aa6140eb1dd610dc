/*
 * Forwards progress messages to the platform notification service, with the bookmark's hostname as
 * the second argument of each notification.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class NotificationProgressListener implements ProgressListener {
    private final NotificationService service = NotificationServiceFactory.get();

    private final Host bookmark;

    public NotificationProgressListener(final Host bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public void message(final String message) {
        // isNotBlank rejects null, empty and whitespace-only messages, so none of these ever
        // produces a notification.
        if(StringUtils.isNotBlank(message)) {
            service.notify(message, bookmark.getHostname());
        }
    }
}
