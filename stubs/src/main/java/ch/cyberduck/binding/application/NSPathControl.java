/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSURL;

import org.rococoa.ID;

public class NSPathControl extends NSControl {
    private volatile NSURL url;
    private volatile ID delegate;

    protected NSPathControl() {
    }

    public NSURL URL() {
        return url;
    }

    public void setURL(final NSURL url) {
        this.url = url;
    }

    /**
     * Only kept here; AppKit calls it before showing panels.
     */
    public void setDelegate(final ID delegate) {
        this.delegate = delegate;
    }

    public ID delegate() {
        return delegate;
    }

    public interface Delegate {
        void pathControl_willDisplayOpenPanel(NSPathControl control, NSOpenPanel panel);

        default void pathControl_willPopUpMenu(NSPathControl control, NSMenu menu) {
            //
        }
    }
}
