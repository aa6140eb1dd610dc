/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A controller of a window; it is the delegate of its window and is invalidated when the window
 * closes.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.WindowListener;
import ch.cyberduck.binding.foundation.NSNotification;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class WindowController extends BundleController {

    protected NSWindow window;

    protected final Set<WindowListener> listeners = new CopyOnWriteArraySet<>();

    public void setWindow(final NSWindow window) {
        this.window = window;
        this.window.setDelegate(this.id());
    }

    public NSWindow window() {
        return window;
    }

    public void addListener(final WindowListener listener) {
        listeners.add(listener);
    }

    public boolean isVisible() {
        return null != window && window.isVisible();
    }

    /**
     * Load the window and show it in front
     */
    public void display() {
        this.loadBundle();
        window.makeKeyAndOrderFront(null);
    }

    public void close() {
        if(null != window) {
            window.close();
        }
    }

    /**
     * Fit the window to its content and tell the listeners
     */
    public void resize() {
        for(WindowListener listener : listeners) {
            listener.windowDidResize(window.contentView().fittingSize());
        }
    }

    public void windowWillClose(final NSNotification notification) {
        this.invalidate();
    }
}
