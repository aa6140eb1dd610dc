/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * Working directory of the file manager. Only named by settings (picked by class name).
 */
public class FileManagerWorkingDirectoryFinder {
}
