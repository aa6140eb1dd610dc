/*
 * Defines how file activity is recorded as Item records and how recent items are read back, and
 * offers a no-op EMPTY instance for when no history is kept. An Item links a remote Path to its
 * Local copy, records which side the change came from and which Operation was done, and carries a
 * timestamp, the Application involved and an optional failure. Only open and close declare
 * BackgroundException, so implementations are opened before add, find and clear are used and
 * closed afterwards.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.Application;
import ch.iterate.mountainduck.sync.queue.Operation;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public interface FileHistory {

    class Item {
        public enum Origin {
            local, remote;

            public static Origin fromOperation(final Operation operation) {
                // Only a read counts as remote. Every other Operation value is classed as local.
                return operation == Operation.read ? remote : local;
            }
        }

        public final Path remote;
        public final Local local;
        public final Item.Origin origin;
        public final Operation operation;
        /**
         * This is a boxed Long, and the in-memory history sorts with compareTo, so the timestamp
         * must not be null for items that reach find there.
         */
        public final Long timestamp;
        /**
         * application and failure are not final, so they can be set after construction. Neither of
         * them takes part in equals or hashCode.
         */
        public Application application;
        public BackgroundException failure;

        public Item(final Path remote, final Local local, final Item.Origin origin, final Operation operation) {
            // The shorter constructors chain down to the seven-argument one. They default the
            // timestamp to the current epoch milliseconds, the application to Application.notfound
            // and the failure to null.
            this(remote, local, origin, operation, System.currentTimeMillis());
        }

        public Item(final Path remote, final Local local, final Item.Origin origin, final Operation operation, final Long timestamp) {
            this(remote, local, origin, operation, timestamp, Application.notfound);
        }

        public Item(final Path remote, final Local local, final Item.Origin origin, final Operation operation, final Application application) {
            this(remote, local, origin, operation, System.currentTimeMillis(), application);
        }

        public Item(final Path remote, final Local local, final Item.Origin origin, final Operation operation, final Long timestamp, final Application application) {
            this(remote, local, origin, operation, timestamp, application, null);
        }

        public Item(final Path remote, final Local local, final Item.Origin origin, final Operation operation, final Long timestamp, final Application application, final BackgroundException failure) {
            this.remote = remote;
            this.local = local;
            this.origin = origin;
            this.operation = operation;
            this.timestamp = timestamp;
            this.application = application;
            this.failure = failure;
        }

        /**
         * Items are equal when remote, local, origin and operation all match. Timestamp,
         * application and failure are ignored, so the same operation repeated on the same file
         * pair compares equal.
         */
        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final Item item = (Item) o;
            return Objects.equals(remote, item.remote) &&
                    Objects.equals(local, item.local) &&
                    origin == item.origin &&
                    operation == item.operation;
        }

        @Override
        public int hashCode() {
            return Objects.hash(remote, local, origin, operation);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Item{");
            sb.append("remote=").append(remote);
            sb.append(", local=").append(local);
            sb.append(", origin=").append(origin);
            sb.append(", operation=").append(operation);
            sb.append(", timestamp=").append(timestamp);
            sb.append(", application=").append(application);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Shared no-op history: add discards items, clear does nothing, and find always returns an
     * empty list whatever the limit.
     */
    FileHistory EMPTY = new FileHistory() {
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public void add(final Item history) {
        }

        @Override
        public List<Item> find(final int limit) {
            return Collections.emptyList();
        }

        @Override
        public void clear() {
        }
    };

    void open() throws BackgroundException;

    void close() throws BackgroundException;

    void add(final Item history);

    List<Item> find(final int limit);

    void clear();
}
