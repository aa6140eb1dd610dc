/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.UUID;

/**
 * Random UUIDs
 */
public class UUIDRandomStringService implements RandomStringService {

    @Override
    public String random() {
        return UUID.randomUUID().toString();
    }
}
