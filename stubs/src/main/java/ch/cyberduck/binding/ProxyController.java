/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A controller the host talks to by id: main-thread work runs on the host main loop (directly
 * when none runs), background actions run on a thread pool, alerts and sheets are shown through an
 * alert runner and answered by the person at the screen (see NSAlert#setAnswer).
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.binding.foundation.NSRunLoop;
import ch.cyberduck.binding.foundation.NSThread;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.TranscriptListener;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.DefaultBackgroundExecutor;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.core.threading.MainAction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.util.concurrent.Uninterruptibles;

@SuppressWarnings("rawtypes")
public class ProxyController extends Proxy implements Controller {

    private final BackgroundActionRegistry registry = new BackgroundActionRegistry();

    public ProxyController() {
    }

    @Override
    public void invoke(final MainAction runnable) {
        this.invoke(runnable, false);
    }

    /**
     * @param wait Block until the action has run on the main thread
     */
    @Override
    public void invoke(final MainAction runnable, final boolean wait) {
        NSRunLoop.perform(runnable, wait);
    }

    @Override
    public <T> Future<T> background(final BackgroundAction<T> action) {
        return DefaultBackgroundExecutor.get().execute(this, registry, action);
    }

    @Override
    public void start(final BackgroundAction action) {
        //
    }

    @Override
    public void cancel(final BackgroundAction action) {
        //
    }

    @Override
    public void stop(final BackgroundAction action) {
        //
    }

    /**
     * Transcript of the host's connections; the headless host shows none
     */
    @Override
    public void log(final TranscriptListener.Type request, final String message) {
        //
    }

    /**
     * Status text; the headless host has no status line to show it in
     */
    @Override
    public void message(final String message) {
        //
    }

    public BackgroundActionRegistry getRegistry() {
        return registry;
    }

    /**
     * Stop taking notifications
     */
    public void invalidate() {
        NSNotificationCenter.defaultCenter().removeObserver(this.id());
    }

    /**
     * @return Runner showing sheets of this controller
     */
    public AlertRunner alertFor(final SheetController sheet) {
        return new FloatingWindowAlertRunner(sheet);
    }

    /**
     * Show the alert and wait for the answer
     *
     * @return Option of the button chosen, CANCEL_OPTION when closed without one
     */
    public int alert(final NSAlert alert) {
        return this.alert(new WrappingAlertController(alert));
    }

    public void alert(final NSAlert alert, final SheetCallback callback) {
        this.alert(new WrappingAlertController(alert), callback);
    }

    /**
     * Show the sheet and wait for the answer; the sheet gets the option
     *
     * @return Option of the button chosen, CANCEL_OPTION when closed without one
     */
    public int alert(final SheetController sheet) {
        final AtomicInteger option = new AtomicInteger(SheetCallback.CANCEL_OPTION);
        final CountDownLatch signal = new CountDownLatch(1);
        this.alert(sheet, returncode -> {
            sheet.callback(returncode);
            option.set(returncode);
            signal.countDown();
        }, this.alertFor(sheet));
        if(!NSThread.isMainThread()) {
            Uninterruptibles.awaitUninterruptibly(signal);
        }
        return option.get();
    }

    public void alert(final SheetController sheet, final SheetCallback callback) {
        this.alert(sheet, callback, this.alertFor(sheet));
    }

    /**
     * Show the sheet with the runner; the sheet gets the option
     */
    public void alert(final SheetController sheet, final AlertRunner runner) {
        this.alert(sheet, sheet, runner);
    }

    public void alert(final SheetController sheet, final SheetCallback callback, final AlertRunner runner) {
        this.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                sheet.loadBundle();
                runner.alert(sheet.window(), callback);
            }
        }, true);
    }

    /**
     * Shows a sheet in a popover next to a view
     */
    public static class PopoverAlertRunner extends WindowAlertRunner {
        private final NSView positioningView;
        private final SheetController controller;

        public PopoverAlertRunner(final NSView positioningView, final SheetController controller) {
            this.positioningView = positioningView;
            this.controller = controller;
        }
    }

    /**
     * Shows a sheet in a window floating above others
     */
    public static class FloatingWindowAlertRunner extends WindowAlertRunner {
        private final SheetController controller;

        public FloatingWindowAlertRunner(final SheetController controller) {
            this.controller = controller;
        }

        @Override
        public void alert(final NSWindow sheet, final SheetCallback callback) {
            sheet.setLevel(3);
            super.alert(sheet, callback);
        }
    }

    /**
     * An alert shown as a sheet
     */
    private static final class WrappingAlertController extends AlertController {
        private final NSAlert alert;

        WrappingAlertController(final NSAlert alert) {
            this.alert = alert;
        }

        @Override
        public NSAlert loadAlert() {
            return alert;
        }
    }
}
