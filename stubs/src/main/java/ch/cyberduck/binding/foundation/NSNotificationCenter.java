/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Keeps its observers and posts notifications to them: the observer's method named by the
 * selector is called with the notification.
 */
package ch.cyberduck.binding.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.ObjCObject;
import org.rococoa.Selector;

public class NSNotificationCenter extends NSObject {
    private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public NSNotificationCenter() {
    }

    public static NSNotificationCenter defaultCenter() {
        return defaultCenter;
    }

    /**
     * @param name   Notification name or null for all
     * @param object Sender to observe or null for any
     */
    public void addObserver(final ID observer, final Selector selector, final String name, final ID object) {
        observers.add(new Observer(observer, selector, name, object));
    }

    public void removeObserver(final ID observer) {
        observers.removeIf(o -> o.observer.equals(observer));
    }

    /**
     * Deliver to every observer registered for the name and sender, on the calling thread
     */
    public void postNotification(final NSNotification notification) {
        // A sender that is no ObjCObject counts as none, so sender-bound observers miss it;
        // Foundation matches any sender by identity.
        final ID sender = notification.object() instanceof ObjCObject ? ((ObjCObject) notification.object()).id() : null;
        final List<Observer> matching = new ArrayList<>();
        for(Observer o : observers) {
            if(null != o.name && !o.name.equals(notification.name())) {
                continue;
            }
            if(null != o.object && !Objects.equals(o.object, sender)) {
                continue;
            }
            matching.add(o);
        }
        for(Observer o : matching) {
            Foundation.send(o.observer, o.selector, Void.class, notification);
        }
    }

    private static final class Observer {
        private final ID observer;
        private final Selector selector;
        private final String name;
        private final ID object;

        Observer(final ID observer, final Selector selector, final String name, final ID object) {
            this.observer = observer;
            this.selector = selector;
            this.name = name;
            this.object = object;
        }
    }
}
