/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;

import java.util.Objects;
import java.util.Set;

/**
 * Region of a container
 */
public interface Location {
    /**
     * Region not known
     */
    Name unknown = new Name(null);

    /**
     * @return Regions to choose from for a new container
     */
    Set<Name> getLocations(Path file);

    /**
     * @return Default region
     */
    Name getDefault(Path file);

    class Name {
        private final String identifier;

        public Name(final String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof Name)) {
                return false;
            }
            return Objects.equals(identifier, ((Name) o).identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(identifier);
        }

        @Override
        public String toString() {
            return String.valueOf(identifier);
        }
    }
}
