/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Web interface of a server
 */
public interface WebUrlProvider {
    DescriptiveUrl toUrl(Host bookmark);
}
