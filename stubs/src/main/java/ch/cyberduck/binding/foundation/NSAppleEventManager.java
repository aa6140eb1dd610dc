/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Keeps the Apple event handlers registered per event class and id. What the host does when an
 * event arrives (another application opens a URL of a scheme of the app) is dispatch(): the handler
 * gets the selector with the event and a reply.
 */
package ch.cyberduck.binding.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Selector;

public class NSAppleEventManager extends NSObject {
    private static final NSAppleEventManager shared = new NSAppleEventManager();

    private final Map<Long, Handler> handlers = new ConcurrentHashMap<>();

    protected NSAppleEventManager() {
    }

    public static NSAppleEventManager sharedAppleEventManager() {
        return shared;
    }

    public void setEventHandler_andSelector_forEventClass_andEventID(final ID handler, final Selector selector, final int eventClass, final int eventID) {
        handlers.put(((long) eventClass << 32) | (eventID & 0xffffffffL), new Handler(handler, selector));
    }

    /**
     * An event of the class and id arrives
     *
     * @return False when no handler is registered for it
     */
    public boolean dispatch(final int eventClass, final int eventID, final NSAppleEventDescriptor event) {
        final Handler handler = handlers.get(((long) eventClass << 32) | (eventID & 0xffffffffL));
        if(null == handler) {
            return false;
        }
        Foundation.send(handler.target, handler.selector, Void.class, event, NSAppleEventDescriptor.appleEvent());
        return true;
    }

    private static final class Handler {
        private final ID target;
        private final Selector selector;

        Handler(final ID target, final Selector selector) {
            this.target = target;
            this.selector = selector;
        }
    }
}
