/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits
 */
public class AlphanumericRandomStringService implements RandomStringService {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom random = new SecureRandom();

    private final int length;

    public AlphanumericRandomStringService() {
        this(16);
    }

    public AlphanumericRandomStringService(final int length) {
        this.length = length;
    }

    @Override
    public String random() {
        final StringBuilder s = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            s.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return s.toString();
    }
}
