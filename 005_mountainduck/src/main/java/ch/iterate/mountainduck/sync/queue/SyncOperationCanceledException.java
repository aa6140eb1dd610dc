/*
 * Base cancel exception for sync operations, with the same four constructor forms as the
 * transfer-cancel exception it extends.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.TransferCanceledException;

public class SyncOperationCanceledException extends TransferCanceledException {

    public SyncOperationCanceledException() {
        super();
    }

    public SyncOperationCanceledException(final String detail) {
        super(detail);
    }

    public SyncOperationCanceledException(final Throwable cause) {
        super(cause);
    }

    public SyncOperationCanceledException(final String detail, final Throwable cause) {
        super(detail, cause);
    }

    @Override
    public SyncOperationCanceledException withFile(final Path file) {
        super.withFile(file);
        return this;
    }
}
