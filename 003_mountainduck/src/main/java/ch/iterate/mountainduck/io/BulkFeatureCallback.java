/*
 * Close callback that reports a finished transfer to a session's bulk feature;
 * BufferedWriteStrategy uses it after its bulk pre call for the same file.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Bulk;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;

import java.io.Closeable;
import java.util.Collections;

public class BulkFeatureCallback implements CloseCallback {

    private final Bulk<?> bulk;

    private final Transfer.Type type;

    private final ConnectionCallback callback;

    public BulkFeatureCallback(final Bulk<?> bulk, final Transfer.Type type, final ConnectionCallback callback) {
        this.bulk = bulk;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void closed(final Path file, final TransferStatus status, final Closeable stream, final FilesystemCallbacks.Mode mode) throws BackgroundException {
        // Posts a single-item map from the file to its final status; a BackgroundException from
        // post propagates to the caller, and CloseCallbackChain logs it and moves on.
        bulk.post(type, Collections.singletonMap(new TransferItem(file), status), callback);
    }
}
