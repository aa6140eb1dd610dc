/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Random identifiers
 */
public interface RandomStringService {
    String random();
}
