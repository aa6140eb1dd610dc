/*
 * Receives transfer progress reports passed on by the queue.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.transfer.TransferProgress;

public interface QueueProgressCallback {
    void operationProgressed(TransferProgress transfer);
}
