/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

/**
 * Checksum algorithms with the name used by {@link java.security.MessageDigest}
 */
public enum HashAlgorithm {
    md5("MD5", 32),
    sha1("SHA-1", 40),
    sha256("SHA-256", 64),
    sha512("SHA-512", 128),
    crc32(null, 8);

    private final String digest;
    /**
     * Number of hex digits of a hash
     */
    private final int length;

    HashAlgorithm(final String digest, final int length) {
        this.digest = digest;
        this.length = length;
    }

    /**
     * @return Algorithm name for MessageDigest or null when not a message digest
     */
    public String getDigest() {
        return digest;
    }

    /**
     * @return Number of hex digits of a hash
     */
    public int getLength() {
        return length;
    }
}
