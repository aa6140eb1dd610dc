/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Creates thread pools of the implementation named by the setting factory.threadpool.class
 */
public final class ThreadPoolFactory {
    private static final Logger log = LogManager.getLogger(ThreadPoolFactory.class.getName());

    private ThreadPoolFactory() {
    }

    /**
     * Unbounded pool
     */
    public static ThreadPool get(final String prefix, final UncaughtExceptionHandler handler) {
        return create(new Object[]{prefix, handler}, new Class<?>[]{String.class, UncaughtExceptionHandler.class});
    }

    public static ThreadPool get(final String prefix, final int size) {
        return get(prefix, size, ThreadPool.Priority.norm, new LinkedBlockingQueue<>(), new LoggingUncaughtExceptionHandler());
    }

    public static ThreadPool get(final String prefix, final int size, final ThreadPool.Priority priority,
                                 final UncaughtExceptionHandler handler) {
        return get(prefix, size, priority, new LinkedBlockingQueue<>(), handler);
    }

    public static ThreadPool get(final String prefix, final int size, final ThreadPool.Priority priority,
                                 final BlockingQueue<Runnable> queue, final UncaughtExceptionHandler handler) {
        return create(new Object[]{prefix, size, priority, queue, handler},
                new Class<?>[]{String.class, int.class, ThreadPool.Priority.class, BlockingQueue.class, UncaughtExceptionHandler.class});
    }

    private static ThreadPool create(final Object[] args, final Class<?>[] types) {
        final String name = PreferencesFactory.get().getProperty("factory.threadpool.class");
        if(StringUtils.isNotBlank(name)) {
            try {
                final Class<?> clazz = Class.forName(name);
                return (ThreadPool) ConstructorUtils.invokeConstructor(clazz, args, types);
            }
            catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException |
                  InvocationTargetException | ClassCastException e) {
                log.warn("Failure {} creating thread pool of class {}. Use default", e, name);
            }
        }
        try {
            return ConstructorUtils.invokeConstructor(DefaultThreadPool.class, args, types);
        }
        catch(NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
