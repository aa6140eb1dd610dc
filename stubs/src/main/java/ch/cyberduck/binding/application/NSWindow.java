/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A window keeps its title, content view, delegate and whether it is shown. Becoming key sends
 * windowDidBecomeKey: to its delegate and makes it the application's key window, closing sends
 * windowWillClose:. A window shown as a sheet ends with a return code handed to whoever began the
 * sheet; it stays a sheet, whose buttons end it again, until it is ordered out or closed.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rococoa.Foundation;
import org.rococoa.ID;

public class NSWindow extends NSObject {
    public static final int NSWindowCloseButton = 0;
    public static final int NSWindowMiniaturizeButton = 1;
    public static final int NSWindowZoomButton = 2;

    /**
     * Bit set in the occlusion state while any part of the window is visible
     */
    public static final int NSWindowOcclusionStateVisible = 1 << 1;

    private final NSView contentView = new NSView();
    private final Map<Integer, NSButton> buttons = new ConcurrentHashMap<>();
    private volatile String title;
    private volatile ID delegate;
    private volatile boolean visible;
    private volatile int level;
    private volatile boolean hidesOnDeactivate = true;
    private volatile boolean preventsApplicationTerminationWhenModal = true;
    private volatile boolean titlebarAppearsTransparent;
    private volatile SheetCallback sheet;

    protected NSWindow() {
        contentView.setWindow(this);
    }

    public String title() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public NSView contentView() {
        return contentView;
    }

    public void setDelegate(final ID delegate) {
        this.delegate = delegate;
    }

    public ID delegate() {
        return delegate;
    }

    public boolean isVisible() {
        return visible;
    }

    void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public int occlusionState() {
        return visible ? NSWindowOcclusionStateVisible : 0;
    }

    public void center() {
        //
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public void setHidesOnDeactivate(final boolean flag) {
        this.hidesOnDeactivate = flag;
    }

    public void setPreventsApplicationTerminationWhenModal(final boolean flag) {
        this.preventsApplicationTerminationWhenModal = flag;
    }

    public void setTitlebarAppearsTransparent(final boolean flag) {
        this.titlebarAppearsTransparent = flag;
    }

    /**
     * @param type NSWindowCloseButton, NSWindowMiniaturizeButton or NSWindowZoomButton
     */
    public NSButton standardWindowButton(final int type) {
        return buttons.computeIfAbsent(type, t -> new NSButton());
    }

    /**
     * Show the window in front and make it key. Its delegate gets windowDidBecomeKey:.
     */
    public void makeKeyAndOrderFront(final ID sender) {
        visible = true;
        NSApplication.sharedApplication().setKeyWindow(this);
        // Sent on every call, even when the window is already key, whereas AppKit sends it only on
        // becoming key.
        Foundation.send(delegate, "windowDidBecomeKey:", Void.class,
                NSNotification.notificationWithName_object_userInfo("NSWindowDidBecomeKeyNotification", this, null));
    }

    /**
     * Hide the window
     */
    public void orderOut(final ID sender) {
        visible = false;
        sheet = null;
    }

    /**
     * Close the window. Its delegate gets windowWillClose:.
     */
    public void close() {
        Foundation.send(delegate, "windowWillClose:", Void.class,
                NSNotification.notificationWithName_object_userInfo("NSWindowWillCloseNotification", this, null));
        visible = false;
        sheet = null;
    }

    /**
     * Show this window as a sheet; the handler gets the return code it ends with
     */
    public void beginSheet(final SheetCallback handler) {
        // Called on the sheet itself and leaves it hidden, whereas AppKit's beginSheet: goes to
        // the parent window and shows the sheet.
        this.sheet = handler;
    }

    /**
     * End this window shown as a sheet with the return code
     *
     * @return False when the window is not shown as a sheet
     */
    public boolean endSheet(final int returncode) {
        final SheetCallback handler = sheet;
        if(null == handler) {
            return false;
        }
        handler.callback(returncode);
        return true;
    }

    public boolean isSheet() {
        return null != sheet;
    }

    @Override
    public String toString() {
        return String.format("NSWindow{title=%s, visible=%s}", title, visible);
    }
}
