package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.SheetInvoker;
import ch.cyberduck.binding.application.AlertSheetReturnCodeMapper;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSThread;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.BookmarkController;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows alerts, sheets and windows modally for callers on any thread, marshalling the UI work onto
 * the main thread and blocking the caller until the user answers or abort() releases it.
 */
public class ModalPanelAlertRunner extends ProxyController {
    private static final Logger log = LogManager.getLogger(ModalPanelAlertRunner.class.getName());

    private static final NSApplication app = NSApplication.sharedApplication();

    /**
     * All modal run loops
     */
    private static final Map<CountDownLatch, Object> awaits = Collections.synchronizedMap(new HashMap<>());

    // Use floating window
    private final boolean floating;

    public ModalPanelAlertRunner() {
        this(true);
    }

    public ModalPanelAlertRunner(boolean floating) {
        this.floating = floating;
    }

    private void activate(final NSWindow window) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Activate window %s", window));
        }
        // Keeps the window visible when the application is not frontmost and lets the application
        // quit while it is shown modally.
        window.setHidesOnDeactivate(false);
        window.setPreventsApplicationTerminationWhenModal(false);
        window.center();
        // Activation is forced so the window comes to front even when another application is
        // active.
        app.activateIgnoringOtherApps(true);
        if (floating) {
            // Floating window level
            window.setLevel(3);
        }
        // Make the window key and order it front
        window.makeKeyAndOrderFront(null);
    }

    /**
     * Run the alert modally. Returns a value identifying the button the user selected in the alert.
     *
     * @param alert Alert
     * @return Button clicked
     */
    public int run(final NSAlert alert) {
        // Counted down once runModal returns, releasing a non-main caller blocked in await.
        final CountDownLatch signal = new CountDownLatch(1);
        // Stays -1 if the modal loop never ran, for instance when abort() releases the latch
        // first.
        final AtomicInteger option = new AtomicInteger(-1);
        final NSWindow window = alert.window();
        this.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                activate(window);
                // blocks the current thread and waits until the alert is dismissed
                option.set(alert.runModal());
                signal.countDown();
            }
        }, true);
        // On the main thread this does not block, because invoke with wait already ran the modal
        // loop to completion.
        this.await(signal, alert.window());
        // Maps the raw NSAlert return code to the button option the callers switch on.
        return new AlertSheetReturnCodeMapper().getOption(option.get());
    }

    /**
     * Chooses whether the window is ordered out as soon as the sheet callback fires.
     */
    public enum CloseCallback {
        close {
            @Override
            void callback(final SheetController controller, final int returncode) {
                controller.window().orderOut(null);
            }
        },
        noop {
            @Override
            void callback(final SheetController controller, final int returncode) {
                // Do nothing
            }
        };

        abstract void callback(final SheetController controller, final int returncode);
    }

    /**
     * Chooses whether the sheet callback releases the latch; with noop only the caller or abort()
     * can release it.
     */
    public enum SignalCallback {
        countdown {
            @Override
            void callback(final CountDownLatch signal) {
                signal.countDown();
            }
        },
        noop {
            @Override
            void callback(final CountDownLatch signal) {
                // Do nothing
            }
        };

        abstract void callback(final CountDownLatch signal);
    }

    /**
     * Open a modal sheet. Returns a value identifying the button the user selected in the sheet.
     * </p>
     * Without a bookmark window as parent, the controller window is run on its own.
     *
     * @param bookmark Bookmark
     * @param alert    Controller
     * @param signal   Signal to release lock that caused the calling of this function
     * @return Button clicked
     */
    public int run(final Host bookmark, final SheetController alert, final CountDownLatch signal) {
        // A bookmark window, if any, becomes the parent so the controller runs as a sheet attached
        // to it.
        final BookmarkController parent = StatusBarBookmarkController.Factory.get(bookmark);
        final int returncode;
        if(null != parent) {
            // The caller's latch is handed on so closing the sheet releases whoever is waiting on
            // it.
            returncode = new SheetInvoker(alert, parent, alert, signal).beginSheet();
        }
        else {
            // Main
            returncode = this.run(alert, signal);
        }
        return returncode;
    }

    /**
     * Open a modal sheet. Returns a value identifying the button the user selected in the sheet.
     * </p>
     * Without a bookmark window as parent, the controller window is run on its own.
     *
     * @param bookmark Host
     * @param alert     Controller
     * @return Button clicked
     */
    public int run(final Host bookmark, final SheetController alert) {
        final BookmarkController parent = StatusBarBookmarkController.Factory.get(bookmark);
        final int returncode;
        if(null != parent) {
            returncode = new SheetInvoker(alert, parent, alert).beginSheet();
        }
        else {
            // Main
            returncode = this.run(alert);
        }
        return returncode;
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @return Button clicked
     */
    public int run(final SheetController controller) {
        return this.run(controller, CloseCallback.close);
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @param close      Close callback
     * @return Button clicked
     */
    public int run(final SheetController controller, final CloseCallback close) {
        return this.run(controller, new CountDownLatch(1), close);
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @param signal     Signal to release lock that caused the calling of this function
     * @return Button clicked
     */
    public int run(final SheetController controller, final CountDownLatch signal) {
        return this.run(controller, signal, CloseCallback.close);
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @param signal     Signal to release lock that caused the calling of this function
     * @param close      Close callback
     * @return Button clicked
     */
    public int run(final SheetController controller, final CountDownLatch signal, final CloseCallback close) {
        return this.run(controller, signal, close, SignalCallback.countdown);
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @param close      Close callback
     * @param count      Signal to release lock that caused the calling of this function
     * @return Button clicked
     */
    public int run(final SheetController controller, final CloseCallback close, final SignalCallback count) {
        return this.run(controller, new CountDownLatch(1), close, count);
    }

    /**
     * Open a modal window. Returns a value identifying the button the user selected.
     *
     * @param controller Controller
     * @param signal     Signal to release lock that caused the calling of this function
     * @param close      Close callback
     * @param count      Signal to release lock that caused the calling of this function
     * @return Button clicked
     */
    public int run(final SheetController controller, final CountDownLatch signal,
                          final CloseCallback close, final SignalCallback count) {
        // -1 is returned when the latch is released without the sheet callback running, as with
        // abort().
        final AtomicInteger option = new AtomicInteger(-1);
        controller.setCallback(new SheetCallback() {
            @Override
            public void callback(final int returncode) {
                // The controller's own handler runs first so it reads its fields before the window
                // is closed.
                controller.callback(returncode);
                option.set(returncode);
                // Close the sheet
                close.callback(controller, returncode);
                // Release lock
                count.callback(signal);
                // Drops the entry so a later abort() does not count down a finished latch again.
                awaits.remove(signal);
            }
        });
        this.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                if (log.isInfoEnabled()) {
                    log.info(String.format("Load bundle for alert %s", controller));
                }
                // The bundle has to be loaded on the main thread before window() returns the
                // window.
                controller.loadBundle();
                final NSWindow window = controller.window();
                activate(window);
            }
        }, true);
        this.await(signal, controller);
        // A count of zero means the latch was released; the window is ordered out here as well,
        // since abort() or a noop close callback can leave it on screen.
        if (signal.getCount() == 0) {
            this.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    controller.window().orderOut(null);
                }
            }, true);
        }
        return option.get();
    }

    /**
     * Show the window in front.
     *
     * @param window Window
     */
    public void run(final NSWindow window) {
        // A latch already at zero makes await return at once, so the window is only shown.
        this.run(window, new CountDownLatch(0));
    }

    /**
     * Show the window in front and wait for the signal.
     *
     * @param window Window
     * @param signal Signal to release lock that caused the calling of this function
     */
    public void run(final NSWindow window, final CountDownLatch signal) {
        this.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                activate(window);
            }
        }, true);
        await(signal, window);
    }

    /**
     * Blocks only off the main thread; blocking the main thread would stop the event loop that
     * must dismiss the window. Interrupts are ignored until the latch opens.
     */
    private void await(final CountDownLatch signal, final Object window) {
        awaits.put(signal, window);
        if (!NSThread.isMainThread()) {
            try {
                Uninterruptibles.awaitUninterruptibly(signal);
            }
            finally {
                awaits.remove(signal);
            }
        }
    }

    public static void abort() {
        // Copies the keys first because the sheet callbacks run by countDown can remove entries
        // from the map during the loop.
        for (CountDownLatch lock : awaits.keySet().toArray(new CountDownLatch[awaits.size()])) {
            lock.countDown();
        }
        // Also ends any running NSAlert.runModal loop, which no latch controls.
        NSApplication.sharedApplication().abortModal();
    }

}
