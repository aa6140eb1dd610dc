/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.notification;

/**
 * Shows notifications to the user and reports clicks on them to listeners
 */
public interface NotificationService {

    /**
     * @param title       Title
     * @param description Message
     */
    void notify(String title, String description);

    /**
     * @param group       Group of notifications, e.g. the bookmark name
     * @param identifier  Passed to listeners when the notification is clicked: a URL, a bookmark UUID or a file path
     * @param title       Title
     * @param description Message
     */
    void notify(String group, String identifier, String title, String description);

    /**
     * @param action Title of the action button
     */
    void notify(String group, String identifier, String title, String description, String action);

    void addListener(Listener listener);

    /**
     * Stop delivering notifications
     */
    void unregister();

    interface Listener {
        /**
         * The notification with this identifier was clicked
         */
        void callback(String identifier);
    }
}
