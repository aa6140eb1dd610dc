/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Objects;

/**
 * Server side encryption
 */
public interface Encryption {
    Algorithm getEncryption(Path file) throws BackgroundException;

    /**
     * @return Encryption for a new file
     */
    Algorithm getDefault(Path file) throws BackgroundException;

    class Algorithm {
        public static final Algorithm NONE = new Algorithm(null, null);

        public final String algorithm;
        public final String key;

        public Algorithm(final String algorithm, final String key) {
            this.algorithm = algorithm;
            this.key = key;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof Algorithm)) {
                return false;
            }
            final Algorithm that = (Algorithm) o;
            return Objects.equals(algorithm, that.algorithm) && Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(algorithm, key);
        }

        @Override
        public String toString() {
            return String.valueOf(algorithm);
        }
    }
}
