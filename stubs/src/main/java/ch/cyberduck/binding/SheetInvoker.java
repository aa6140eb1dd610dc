/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Shows a sheet on the window of a parent controller and waits, off the main thread, until it closes.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSThread;
import ch.cyberduck.core.threading.DefaultMainAction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.util.concurrent.Uninterruptibles;

public class SheetInvoker {
    private final SheetCallback callback;
    private final WindowController parent;
    private final SheetController sheet;
    private final CountDownLatch signal;

    public SheetInvoker(final SheetCallback callback, final WindowController parent, final SheetController sheet) {
        this(callback, parent, sheet, new CountDownLatch(1));
    }

    /**
     * @param signal Released when the sheet closes
     */
    public SheetInvoker(final SheetCallback callback, final WindowController parent, final SheetController sheet, final CountDownLatch signal) {
        this.callback = callback;
        this.parent = parent;
        this.sheet = sheet;
        this.signal = signal;
    }

    /**
     * @return Option the sheet closed with, CANCEL_OPTION when released without one
     */
    public int beginSheet() {
        final AtomicInteger option = new AtomicInteger(SheetCallback.CANCEL_OPTION);
        parent.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                sheet.loadBundle();
                final NSWindow window = sheet.window();
                window.beginSheet(returncode -> {
                    window.orderOut(null);
                    callback.callback(returncode);
                    option.set(returncode);
                    signal.countDown();
                });
                window.makeKeyAndOrderFront(null);
            }
        }, true);
        if(!NSThread.isMainThread()) {
            Uninterruptibles.awaitUninterruptibly(signal);
        }
        return option.get();
    }
}
