/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.cocoa.foundation.NSSize;

/**
 * A view in a view tree; the tree's root is the content view of a window.
 */
public class NSView extends NSObject {
    private volatile NSView superview;
    private volatile NSWindow window;
    private volatile boolean hidden;
    private final List<NSView> subviews = new CopyOnWriteArrayList<>();

    protected NSView() {
    }

    public NSView superview() {
        return superview;
    }

    public List<NSView> subviews() {
        return List.copyOf(subviews);
    }

    public void addSubview(final NSView view) {
        if(null != view.superview) {
            view.superview.subviews.remove(view);
        }
        view.superview = this;
        subviews.add(view);
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return Window showing this view, null when not in a window
     */
    public NSWindow window() {
        for(NSView v = this; v != null; v = v.superview) {
            if(null != v.window) {
                return v.window;
            }
        }
        return null;
    }

    void setWindow(final NSWindow window) {
        this.window = window;
    }

    /**
     * @return Size that fits the content; headless views have no extent
     */
    public NSSize fittingSize() {
        return new NSSize(0d, 0d);
    }
}
