/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Main thread action
 */
public abstract class DefaultMainAction extends MainAction {
}
