/*
 * Decides whether a notification is suppressed. It counts calls against a threshold, and past the
 * threshold compares the gap since the previous call with a timeout.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.notification.NotificationFilterService;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Suppress notifications with given threshold within a given timeout after which existing notifications have been processed
 */
public class SyncNotificationFilterService implements NotificationFilterService {
    private final Preferences preferences
            = PreferencesFactory.get();
    /**
     * Both limits are read once, when the service is created.
     */
    private final int notificationThreshold = preferences.getInteger("notification.filter.threshold");
    private final int notificationTimeout = preferences.getInteger("notification.filter.timeout.seconds");
    private int notifications;
    private LocalDateTime lastNotification;

    public boolean shouldSuppress() {
        final LocalDateTime now = LocalDateTime.now();
        // The count is compared before it is incremented, so with threshold 3 calls one to four
        // pass and the fifth is suppressed.
        boolean suppressing = notifications++ > notificationThreshold;
        if(suppressing && null != lastNotification) {
            final Duration d = Duration.between(lastNotification, now);
            // Seconds are truncated, so with timeout 10 a 9.9 second gap still suppresses. A gap
            // of 10 seconds or more lets the call through and restarts the count.
            suppressing = notificationTimeout > d.getSeconds();
            if(!suppressing) {
                notifications = 0;
            }
        }
        // Updated on suppressed calls too, so a steady stream of calls keeps being suppressed.
        lastNotification = now;
        return suppressing;
    }
}
