/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator.random;

/**
 * Supplies nonces for encrypting file chunks
 */
public interface NonceGenerator {
    /**
     * @return New nonce
     */
    byte[] next();
}
