/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator.random;

import java.security.SecureRandom;

/**
 * Random nonces
 */
public class RandomNonceGenerator implements NonceGenerator {
    /**
     * Nonce length in bytes
     */
    private static final int LENGTH = 16;

    private final SecureRandom random;

    public RandomNonceGenerator() {
        this(new FastSecureRandomProvider().provide());
    }

    public RandomNonceGenerator(final SecureRandom random) {
        this.random = random;
    }

    @Override
    public byte[] next() {
        final byte[] nonce = new byte[LENGTH];
        random.nextBytes(nonce);
        return nonce;
    }
}
