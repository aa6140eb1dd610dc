/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.notification;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The desktop notification centre. Headless on this machine: delivered notifications are logged and kept in
 * {@link #getDelivered()}; {@link #activate(String)} is the user clicking one. A filter from setting
 * factory.notification.filter.class, when set, holds notifications back.
 */
public class NotificationCenter implements NotificationService {
    private static final Logger log = LogManager.getLogger(NotificationCenter.class.getName());

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Notification> delivered = Collections.synchronizedList(new ArrayList<>());

    private final NotificationFilterService filter;

    private volatile boolean registered = true;

    public NotificationCenter() {
        this(FilterFactory.get());
    }

    public NotificationCenter(final NotificationFilterService filter) {
        this.filter = filter;
    }

    @Override
    public void notify(final String title, final String description) {
        this.notify(null, null, title, description, null);
    }

    @Override
    public void notify(final String group, final String identifier, final String title, final String description) {
        this.notify(group, identifier, title, description, null);
    }

    @Override
    public void notify(final String group, final String identifier, final String title, final String description, final String action) {
        if(!registered) {
            log.warn("Skip notification {} after unregister", title);
            return;
        }
        if(null != filter && filter.shouldSuppress()) {
            log.info("Suppressed notification {}: {}", title, description);
            return;
        }
        final Notification notification = new Notification(group, identifier, title, description, action);
        log.info("Notification {}", notification);
        delivered.add(notification);
    }

    @Override
    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister() {
        registered = false;
        listeners.clear();
    }

    /**
     * The user clicked the notification with this identifier
     */
    public void activate(final String identifier) {
        for(Listener listener : listeners) {
            listener.callback(identifier);
        }
    }

    /**
     * @return Notifications shown so far, oldest first
     */
    public List<Notification> getDelivered() {
        synchronized(delivered) {
            return new ArrayList<>(delivered);
        }
    }

    /**
     * A shown notification
     */
    public static final class Notification {
        public final String group;
        public final String identifier;
        public final String title;
        public final String description;
        public final String action;

        public Notification(final String group, final String identifier, final String title, final String description, final String action) {
            this.group = group;
            this.identifier = identifier;
            this.title = title;
            this.description = description;
            this.action = action;
        }

        @Override
        public String toString() {
            return String.format("Notification{group='%s', identifier='%s', title='%s', description='%s', action='%s'}",
                    group, identifier, title, description, action);
        }
    }

    private static final class FilterFactory extends Factory<NotificationFilterService> {
        private FilterFactory() {
            super("factory.notification.filter.class");
        }

        static NotificationFilterService get() {
            if(StringUtils.isBlank(PreferencesFactory.get().getProperty("factory.notification.filter.class"))) {
                return null;
            }
            return new FilterFactory().create();
        }
    }
}
