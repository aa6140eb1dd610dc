/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

/**
 * Upload in parts
 */
public interface MultipartWrite<Reply> extends Write<Reply> {
}
