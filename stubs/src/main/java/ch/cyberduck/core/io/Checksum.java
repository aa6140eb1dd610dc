/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

/**
 * Hash of file contents with its algorithm
 */
public class Checksum {
    /**
     * No checksum known
     */
    public static final Checksum NONE = new Checksum(null, null);

    public final HashAlgorithm algorithm;
    /**
     * Hex encoded hash
     */
    public final String hash;

    public Checksum(final HashAlgorithm algorithm, final String hash) {
        this.algorithm = algorithm;
        this.hash = hash;
    }

    public Checksum(final Checksum other) {
        this(other.algorithm, other.hash);
    }

    /**
     * Detect the algorithm from the length of a hex hash
     *
     * @param hash Hex encoded hash, optionally prefixed with the algorithm name and a colon
     * @return Checksum or {@link #NONE} when the algorithm is not recognized
     */
    public static Checksum parse(final String hash) {
        if(StringUtils.isBlank(hash)) {
            return NONE;
        }
        final String value;
        if(hash.contains(":")) {
            final String name = StringUtils.substringBefore(hash, ":");
            value = StringUtils.substringAfter(hash, ":");
            for(HashAlgorithm algorithm : HashAlgorithm.values()) {
                if(algorithm.name().equalsIgnoreCase(name)) {
                    return new Checksum(algorithm, value);
                }
            }
        }
        else {
            value = hash;
        }
        if(!value.matches("[0-9a-fA-F]+")) {
            return NONE;
        }
        for(HashAlgorithm algorithm : HashAlgorithm.values()) {
            if(algorithm.getLength() == value.length()) {
                return new Checksum(algorithm, value);
            }
        }
        return NONE;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Checksum)) {
            return false;
        }
        final Checksum checksum = (Checksum) o;
        return algorithm == checksum.algorithm && StringUtils.equalsIgnoreCase(hash, checksum.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algorithm, null == hash ? null : hash.toLowerCase());
    }

    @Override
    public String toString() {
        if(null == algorithm) {
            return StringUtils.EMPTY;
        }
        return String.format("%s:%s", algorithm.name(), hash);
    }
}
