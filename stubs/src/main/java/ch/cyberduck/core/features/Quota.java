/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Used and available space on the server
 */
public interface Quota {
    /**
     * Space not known
     */
    Space unknown = new Space(0L, Long.MAX_VALUE);

    Space get() throws BackgroundException;

    final class Space {
        /**
         * Bytes used
         */
        public final Long used;
        /**
         * Bytes available
         */
        public final Long available;

        public Space(final Long used, final Long available) {
            this.used = used;
            this.available = available;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof Space)) {
                return false;
            }
            final Space space = (Space) o;
            return java.util.Objects.equals(used, space.used) && java.util.Objects.equals(available, space.available);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(used, available);
        }

        @Override
        public String toString() {
            return String.format("Space{used=%d, available=%d}", used, available);
        }
    }
}
