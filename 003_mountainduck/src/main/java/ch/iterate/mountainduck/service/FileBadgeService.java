package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.Map;

/**
 * Overlay badges for files in the mounted volume, refreshed when the sync queue, the directory
 * indexer or a transfer reports progress.
 */
public interface FileBadgeService {

    /**
     * Make a badge image known under its id
     */
    void register(Icon icon);

    /**
     * @param files  Local files with the operation that changed their badge
     * @param status Current sync queue status
     */
    void refresh(Map<Local, PathOperation> files, SyncQueue.Status status);

    /**
     * @param files  Local files with the operation that changed their badge
     * @param status Current indexer status
     */
    void refresh(Map<Local, PathOperation> files, DirectoryIndexer.Status status);

    /**
     * Refresh driven by the progress of a running transfer, with no map of files.
     */
    void refresh(TransferProgress progress);

    /**
     * @param listener Receives every status refresh
     * @return Service to use for further calls
     */
    FileBadgeService withListener(BackgroundStatusListener listener);

    /**
     * Badge image with its localized description and the id that badge lookups return.
     */
    final class Icon {
        public final String name;
        public final String description;
        public final int id;

        /**
         * Icon does not override equals or hashCode, so two icons with the same fields are
         * different objects in sets and maps.
         */
        public Icon(final String name, final String description, final int id) {
            this.name = name;
            this.description = description;
            this.id = id;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Icon{");
            sb.append("name='").append(name).append('\'');
            sb.append(", description='").append(description).append('\'');
            sb.append(", id=").append(id);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Remote path with the operation that changed its badge.
     */
    final class PathOperation {
        /**
         * Remote counterpart of the local file that keys this entry in the refresh maps.
         */
        public final Path path;
        public final Operation operation;

        /**
         * Like Icon, PathOperation compares by identity, because equals is not overridden.
         */
        public PathOperation(final Path path, final Operation operation) {
            this.path = path;
            this.operation = operation;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PathOperation{");
            sb.append("path=").append(path);
            sb.append(", operation=").append(operation);
            sb.append('}');
            return sb.toString();
        }
    }
}
