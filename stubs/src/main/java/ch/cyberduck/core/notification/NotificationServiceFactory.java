/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.notification;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.notification.class. One instance, so that listeners added by the application
 * hear clicks on notifications posted anywhere.
 */
public class NotificationServiceFactory extends Factory<NotificationService> {

    private static NotificationService service;

    protected NotificationServiceFactory() {
        super("factory.notification.class");
    }

    public static synchronized NotificationService get() {
        if(null == service) {
            service = new NotificationServiceFactory().create();
        }
        return service;
    }
}
