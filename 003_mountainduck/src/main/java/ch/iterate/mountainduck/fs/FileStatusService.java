/*
 * Declares how a synchronized filesystem reports the sync state of a path as a Status value. A
 * Status carries a SyncState, optional flags, any recorded operation exceptions and an optional
 * property-list dictionary. Implementations supply only getStatus with flags. The one-argument
 * form passes an empty flag set, and reset gives unknown.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import com.dd.plist.NSDictionary;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public interface FileStatusService {

    /**
     * @param file File path
     * @return default no sync icon badge
     */
    default Status reset(Path file, Status status) {
        return new Status(SyncState.unknown);
    }

    /**
     * Get status of path. File may already be deleted and unknown to synchronized filesystem.
     *
     * @param file File path
     * @return child status for parent
     */
    default Status getStatus(Path file) {
        return this.getStatus(file, EnumSet.noneOf(Status.Flags.class));
    }

    Status getStatus(Path file, EnumSet<Status.Flags> flags);

    enum SyncState {
        remote,         // Available only on remote
        synced,         // Up to date
        inprogress,
        error,
        local,          // Chunk available in local cache but missing from remote
        placeholder,    // Path exists in cache but with local size 0 and missing from remote
        unknown         // No status available
    }

    class Status {

        private final SyncState state;
        private final EnumSet<Flags> flags;
        private final Set<SerializableOperationException> exceptions;
        /**
         * Not final, and only the NSDictionary constructors set it, so it is null for every other
         * way of building a Status.
         */
        private NSDictionary dictionary;

        public Status(final SyncState state) {
            this(state, EnumSet.noneOf(Flags.class));
        }

        public Status(final SyncState state, final EnumSet<Flags> flags) {
            this.state = state;
            this.flags = flags;
            // Defaults to an empty immutable set, so callers iterating getExceptions never see
            // null from this constructor.
            this.exceptions = Collections.emptySet();
        }

        public Status(final SyncState state, final SerializableOperationException exception) {
            // Wraps the single exception in an immutable one-element set, so later calls to add on
            // getExceptions fail.
            this(state, Collections.singleton(exception));
        }

        public Status(final SyncState state, final Set<SerializableOperationException> exceptions) {
            this(state, EnumSet.noneOf(Flags.class), exceptions);
        }

        public Status(final SyncState state, final EnumSet<Flags> flags, final Set<SerializableOperationException> exceptions) {
            this.state = state;
            this.flags = flags;
            this.exceptions = exceptions;
        }

        public Status(final SyncState state, final NSDictionary dictionary) {
            this(state, EnumSet.noneOf(Flags.class), dictionary);
        }

        public Status(final SyncState state, final EnumSet<Flags> flags, final NSDictionary dictionary) {
            this.state = state;
            this.flags = flags;
            this.dictionary = dictionary;
            this.exceptions = Collections.emptySet();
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
            final StringBuilder sb = new StringBuilder("Status{");
            sb.append("state=").append(state);
            sb.append(", exceptions=").append(exceptions);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final Status status = (Status) o;
            return state == status.state;
        }

        @Override
        public int hashCode() {
            return Objects.hash(state);
        }

        public enum Flags {
            /**
             * Requested by Filesystem.getBadge so that the badge reflects a status computed with
             * the recursive flag.
             */
            recursive
        }
    }
}
