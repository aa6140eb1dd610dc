/*
 * Concrete write strategy that adds no behaviour of its own: it passes every collaborator straight
 * to SequentialWriteStrategy, so streams are opened, cached by marker and closed exactly as there.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

public class OffsetWriteStrategy extends SequentialWriteStrategy {

    public OffsetWriteStrategy(final SessionFilesystemOperations<?> fs, final FilesystemCache cache, final TemporaryFileMarker temporary,
                               final MarkerBuffer buffer,
                               final ConnectionCallback callback, final FilesystemFilenameBlacklist lockowner) {
        super(fs, cache, temporary, buffer, callback, lockowner);
    }
}
