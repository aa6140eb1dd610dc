/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Shows a sheet window: it is made key, so that the person at the screen answers it; the option it
 * ends with goes to closed(), which orders the window out, hands the option to the callback and
 * closes the window.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;

abstract class WindowAlertRunner implements AlertRunner {
    private volatile SheetCallback callback;

    @Override
    public void alert(final NSWindow sheet, final SheetCallback callback) {
        this.callback = callback;
        sheet.beginSheet(returncode -> this.closed(sheet, returncode));
        sheet.makeKeyAndOrderFront(null);
    }

    public void closed(final NSWindow sheet, final int returncode) {
        sheet.orderOut(null);
        final SheetCallback c = callback;
        if(null != c) {
            c.callback(returncode);
        }
        sheet.close();
    }
}
