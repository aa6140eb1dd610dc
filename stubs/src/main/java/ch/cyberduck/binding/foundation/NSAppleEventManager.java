/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Keeps the Apple event handlers registered per event class and id.
 */
package ch.cyberduck.binding.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    private static final class Handler {
        private final ID target;
        private final Selector selector;

        Handler(final ID target, final Selector selector) {
            this.target = target;
            this.selector = selector;
        }
    }
}
