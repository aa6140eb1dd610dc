/*
 * Creates marker file buffers whose limit is the smaller of two values: the free space in the
 * directory that holds the buffer's temporary file, and the fs.buffer.limit preference.
 */
package ch.iterate.mountainduck.fs.buffer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.service.DiskUsageServiceFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultMarkerBufferFactory implements MarkerBufferFactory {
    private static final Logger log = LogManager.getLogger(DefaultMarkerBufferFactory.class.getName());

    private final Preferences preferences = PreferencesFactory.get();

    @Override
    public MarkerBuffer create(final Path file) {
        // The buffer is created first, because its temporary file's parent directory is where free
        // space is measured.
        final MarkerFileBuffer buffer = new MarkerFileBuffer(file);
        log.debug("Create buffer for file {}", file);
        long limit;
        try {
            // Determine max free space remaining on disk that is disposeable
            limit = Math.min(DiskUsageServiceFactory.get().find(buffer.getTemporary().getParent()).available.longValue(),
                    preferences.getLong("fs.buffer.limit"));
        }
        catch(LocalAccessDeniedException e) {
            log.warn("Failure {} to determine free disk space", e.toString());
            limit = preferences.getLong("fs.buffer.limit");
        }
        return buffer.withLimit(limit);
    }
}
