/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.notification;

/**
 * Shows nothing
 */
public class DisabledNotificationService implements NotificationService {

    @Override
    public void notify(final String title, final String description) {
        //
    }

    @Override
    public void notify(final String group, final String identifier, final String title, final String description) {
        //
    }

    @Override
    public void notify(final String group, final String identifier, final String title, final String description, final String action) {
        //
    }

    @Override
    public void addListener(final Listener listener) {
        //
    }

    @Override
    public void unregister() {
        //
    }
}
