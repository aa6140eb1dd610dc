/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Registration of this device with the server
 */
public interface Pairing {
    /**
     * Remove the registration of this device for the bookmark
     */
    void delete(Host bookmark) throws BackgroundException;
}
