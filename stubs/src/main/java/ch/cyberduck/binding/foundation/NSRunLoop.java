/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The host main run loop: while NSApplication.run() runs it, main-thread work submitted from other
 * threads runs on it in order; with no loop running, work runs directly on the caller.
 */
package ch.cyberduck.binding.foundation;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.common.util.concurrent.Uninterruptibles;

public final class NSRunLoop {
    private static final Logger log = LogManager.getLogger(NSRunLoop.class.getName());

    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    /**
     * Thread running the loop, null when none runs
     */
    private static volatile Thread main;

    private NSRunLoop() {
    }

    /**
     * Make the current thread the main thread and run main-thread work on it until the condition holds
     *
     * @param start First work to run
     */
    public static void run(final Runnable start, final BooleanSupplier done) {
        main = Thread.currentThread();
        try {
            try {
                start.run();
            }
            catch(RuntimeException e) {
                log.error("Failure {} running {} on main thread", e, start, e);
            }
            while(!done.getAsBoolean()) {
                final Runnable next;
                try {
                    next = queue.poll(100L, TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException e) {
                    continue;
                }
                if(null != next) {
                    next.run();
                }
            }
        }
        finally {
            main = null;
        }
    }

    public static boolean isMainThread() {
        final Thread current = Thread.currentThread();
        if(null == main) {
            return "main".equals(current.getName());
        }
        return current == main;
    }

    /**
     * Run on the main loop; directly when called on it or when no loop runs.
     *
     * @param wait Block the caller until the work has run
     */
    public static void perform(final Runnable runnable, final boolean wait) {
        if(null == main || Thread.currentThread() == main) {
            runnable.run();
            return;
        }
        final FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                runnable.run();
            }
            catch(RuntimeException e) {
                log.error("Failure {} running {} on main thread", e, runnable, e);
            }
        }, null);
        queue.add(task);
        if(wait) {
            try {
                Uninterruptibles.getUninterruptibly(task);
            }
            catch(java.util.concurrent.ExecutionException e) {
                log.error("Failure {} running {} on main thread", e.getCause(), runnable);
            }
        }
    }
}
