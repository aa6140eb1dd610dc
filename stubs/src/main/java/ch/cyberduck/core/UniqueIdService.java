/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

/**
 * Identifier of this machine
 */
public interface UniqueIdService {
    String getUUID() throws LocalAccessDeniedException;
}
