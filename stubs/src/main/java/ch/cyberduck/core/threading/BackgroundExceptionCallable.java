/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.exception.BackgroundException;

import java.util.concurrent.Callable;

/**
 * Callable failing only with a background exception
 */
public interface BackgroundExceptionCallable<T> extends Callable<T> {
    @Override
    T call() throws BackgroundException;
}
