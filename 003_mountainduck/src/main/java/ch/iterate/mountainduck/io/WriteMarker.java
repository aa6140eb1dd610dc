/*
 * Marker that keeps the file's size attribute in step with its progress: each increment returns
 * the marker's new length and also stores that length as the path's size.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WriteMarker extends Marker {
    private static final Logger log = LogManager.getLogger(WriteMarker.class.getName());

    private final Path file;

    public WriteMarker(final Path file, final Long offset) {
        super(file, offset);
        this.file = file;
    }

    @Override
    public Long increment(final int len) {
        final Long length = super.increment(len);
        log.debug("Update size in attributes for {} to {}", file, length);
        file.attributes().setSize(length);
        return length;
    }
}
