/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * File descriptor lookups; none on this machine. Only named by settings (picked by class name).
 */
public class NullFileDescriptor {
}
