/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.notification;

/**
 * Decides whether a notification is held back
 */
public interface NotificationFilterService {
    boolean shouldSuppress();
}
