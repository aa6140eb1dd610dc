/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Keeps the system from sleeping while a lock is held
 */
public interface SleepPreventer {

    /**
     * @return Token of the lock
     */
    String lock();

    void release(String lock);
}
