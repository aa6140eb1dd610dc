/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.notification.NotificationServiceFactory;

/**
 * Posts a notification for each service found
 */
public class NotificationRendezvousListener implements RendezvousListener {

    private final Rendezvous rendezvous;

    public NotificationRendezvousListener(final Rendezvous rendezvous) {
        this.rendezvous = rendezvous;
    }

    @Override
    public void serviceResolved(final String identifier, final Host bookmark) {
        NotificationServiceFactory.get().notify(LocaleFactory.localizedString("Bonjour", "Main"), identifier,
                LocaleFactory.localizedString("Bonjour", "Main"), BookmarkNameProvider.toString(bookmark));
    }

    @Override
    public void serviceLost(final Host bookmark) {
        //
    }
}
