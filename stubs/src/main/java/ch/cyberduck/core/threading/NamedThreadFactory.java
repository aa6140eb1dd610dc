/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named with a prefix and a running number
 */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String name;
    private final ThreadPool.Priority priority;
    private final UncaughtExceptionHandler handler;

    public NamedThreadFactory(final String name) {
        this(name, ThreadPool.Priority.norm, new LoggingUncaughtExceptionHandler());
    }

    public NamedThreadFactory(final String name, final UncaughtExceptionHandler handler) {
        this(name, ThreadPool.Priority.norm, handler);
    }

    public NamedThreadFactory(final String name, final ThreadPool.Priority priority, final UncaughtExceptionHandler handler) {
        this.name = name;
        this.priority = priority;
        this.handler = handler;
    }

    @Override
    public Thread newThread(final Runnable action) {
        final Thread thread = new Thread(action, String.format("%s-%d", name, threadNumber.getAndIncrement()));
        thread.setDaemon(true);
        thread.setPriority(priority.getPriority());
        if(null != handler) {
            thread.setUncaughtExceptionHandler(handler);
        }
        return thread;
    }
}
