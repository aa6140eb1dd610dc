/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.ProfilePlistReader;
import ch.cyberduck.core.serializer.Reader;

/**
 * Reader of connection profile files
 */
public final class ProfileReaderFactory {

    private ProfileReaderFactory() {
    }

    public static Reader<Protocol> get() {
        return new ProfilePlistReader();
    }
}
