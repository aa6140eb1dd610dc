/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;

import java.security.PublicKey;

/**
 * Verifies the public key of an SSH server
 */
public interface HostKeyCallback {

    /**
     * Accepts every key
     */
    HostKeyCallback noop = new HostKeyCallback() {
        @Override
        public boolean verify(final Host hostname, final PublicKey key) {
            return true;
        }
    };

    /**
     * @return True if the key is accepted
     * @throws ch.cyberduck.core.exception.ConnectionCanceledException When the user rejects the key
     */
    boolean verify(Host hostname, PublicKey key) throws BackgroundException;
}
