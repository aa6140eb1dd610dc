/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.HostPlistReader;
import ch.cyberduck.core.serializer.Reader;

/**
 * Reader of bookmark files
 */
public final class HostReaderFactory {

    private HostReaderFactory() {
    }

    public static Reader<Host> get() {
        return new HostPlistReader();
    }
}
