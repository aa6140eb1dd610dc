/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.transfer.TransferStatus;

import java.util.EnumSet;

/**
 * Upload file contents
 *
 * @param <Reply> Server reply available from the stream after close
 */
public interface Write<Reply> {
    /**
     * @param status Offset when append is set, length, timestamp and lock id
     */
    StatusOutputStream<Reply> write(Path file, TransferStatus status, ConnectionCallback callback) throws BackgroundException;

    /**
     * @return What the write sets besides the contents
     */
    default EnumSet<Flags> features(final Path file) {
        return EnumSet.noneOf(Flags.class);
    }

    /**
     * Fails when the file cannot be written
     */
    default void preflight(final Path file) throws BackgroundException {
        //
    }

    enum Flags {
        /**
         * Modification date is set with the upload
         */
        timestamp,
        /**
         * Permission is set with the upload
         */
        permission,
        /**
         * Upload can continue at an offset
         */
        append
    }

    /**
     * Whether an upload can continue from an offset
     */
    final class Append {
        /**
         * Start over
         */
        public static final Append override = new Append(false);

        public final boolean append;
        /**
         * Bytes already on the server
         */
        public final long offset;

        public Append(final boolean append) {
            this(append, 0L);
        }

        public Append(final long offset) {
            this(true, offset);
        }

        public Append(final boolean append, final long offset) {
            this.append = append;
            this.offset = offset;
        }

        @Override
        public String toString() {
            return String.format("Append{append=%s, offset=%d}", append, offset);
        }
    }
}
