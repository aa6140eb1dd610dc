/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Secure random source that does not block, selected by the setting factory.securerandom.class
 */
public class FastSecureRandomProvider {

    public SecureRandom provide() {
        try {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        }
        catch(NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }
}
