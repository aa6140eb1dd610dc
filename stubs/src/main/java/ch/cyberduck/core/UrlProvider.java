/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * URLs to access a file
 */
public interface UrlProvider {
    DescriptiveUrlBag toUrl(Path file);
}
