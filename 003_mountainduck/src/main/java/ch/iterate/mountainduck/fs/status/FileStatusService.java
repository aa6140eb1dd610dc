/*
 * Defines how a file's sync state is queried and the Status value that carries it. A Status pairs
 * a SyncState with an optional set of serialisable operation exceptions or a plist dictionary.
 * Implementations supply getStatus, and reset defaults to an unknown status.
 */
package ch.iterate.mountainduck.fs.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Retrieve status of a file
 */
public interface FileStatusService {
    /**
     * The default ignores both arguments and always yields a fresh unknown status.
     */
    default Status reset(Path file, Status status) {
        return new Status(SyncState.unknown);
    }
    /**
     * @param file Path
     * @return Status of file
     */
    Status getStatus(Path file);

    /**
     * Sync states
     */
    enum SyncState {
        remote,
        synced,
        inprogress,
        error,
        local,
        placeholder,
        unknown,
    }

    /**
     * Status with sync state and exception details
     */
    class Status {
        private final SyncState state;
        /**
         * This stays the empty set unless the set-taking constructors are used, so getExceptions
         * returns null only if null was passed in.
         */
        private Set<SerializableOperationException> exceptions = Collections.emptySet();
        /**
         * This is null for every constructor except the one taking a dictionary.
         */
        private NSDictionary dictionary;

        public Status(final SyncState state) {
            this.state = state;
        }

        public Status(final SyncState state, final SerializableOperationException exception) {
            // A null exception gives a set holding one null element, not an empty set.
            this(state, Collections.singleton(exception));
        }

        public Status(final SyncState state, final Set<SerializableOperationException> exceptions) {
            this.state = state;
            this.exceptions = exceptions;
        }

        public Status(final SyncState state, final NSDictionary dictionary) {
            this.state = state;
            this.dictionary = dictionary;
        }

        public SyncState getState() {
            return state;
        }

        public Set<SerializableOperationException> getExceptions() {
            return exceptions;
        }

        public NSDictionary getDictionary() {
            return dictionary;
        }

        @Override
        public String toString() {
            // The dictionary is left out of the text form.
            return "Status{" +
                    "state=" + state +
                    ", exceptions=" + exceptions +
                    '}';
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            final Status status = (Status) o;
            // Equality looks at the state only. For example, two error statuses with different
            // exception sets compare equal, and so do two local statuses with different
            // dictionaries.
            return state == status.state;
        }

        @Override
        public int hashCode() {
            // This hashes the same single field as equals, so equal statuses share a hash.
            return Objects.hash(state);
        }
    }
}
