/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.BlockingQueue;

/**
 * Thread pool selected through the factory setting. On this host it runs tasks on plain named
 * threads like {@link DefaultThreadPool}.
 */
public class DispatchThreadPool extends DefaultThreadPool {

    public DispatchThreadPool(final String prefix) {
        super(prefix);
    }

    public DispatchThreadPool(final String prefix, final UncaughtExceptionHandler handler) {
        super(prefix, handler);
    }

    public DispatchThreadPool(final String prefix, final int size) {
        super(prefix, size);
    }

    public DispatchThreadPool(final String prefix, final int size, final Priority priority, final UncaughtExceptionHandler handler) {
        super(prefix, size, priority, handler);
    }

    public DispatchThreadPool(final String prefix, final int size, final Priority priority,
                              final BlockingQueue<Runnable> queue, final UncaughtExceptionHandler handler) {
        super(prefix, size, priority, queue, handler);
    }
}
