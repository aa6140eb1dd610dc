/*
 * Sequential write strategy under a separate type. It adds no behaviour and passes the filesystem
 * operations, cache, temporary marker, marker buffer, connection callback and
 * FilesystemFilenameBlacklist unchanged to SequentialWriteStrategy.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionCallback;
import ch.iterate.mountainduck.fs.FilesystemCache;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.SessionFilesystemOperations;
import ch.iterate.mountainduck.fs.TemporaryFileMarker;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

public class TruncateWriteStrategy extends SequentialWriteStrategy {

    public TruncateWriteStrategy(final SessionFilesystemOperations<?> fs, final FilesystemCache cache,
                                 final TemporaryFileMarker marker, final MarkerBuffer temporary,
                                 final ConnectionCallback callback, final FilesystemFilenameBlacklist lockowner) {
        super(fs, cache, marker, temporary, callback, lockowner);
    }
}
