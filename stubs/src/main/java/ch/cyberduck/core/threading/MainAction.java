/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Work to run on the main thread
 */
public abstract class MainAction implements Runnable {
}
