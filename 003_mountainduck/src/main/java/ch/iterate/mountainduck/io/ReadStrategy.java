package ch.iterate.mountainduck.io;

import ch.cyberduck.core.ConnectionTimeoutFactory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;

import java.io.InputStream;

public interface ReadStrategy {
    /**
     * Retrieve a stream at offset
     *
     * @param file   File
     * @param length Read length or -1 if unknown
     * @param offset Marker for stream
     * @return Open stream ready for read at offset position
     */
    InputStream read(Path file, Long length, Long offset) throws BackgroundException;

    /**
     * Close any open streams
     *
     * @param file File to close
     */
    void close(Path file) throws BackgroundException;

    /**
     * Read ahead to avoid connection setup latency
     *
     * @param marker  Marker
     * @param length  Length of read request or -1 if any
     * @return True if any stream is open in read-ahead mode
     */
    boolean contains(Marker marker, Long length);

    /**
     * @return Connection expiration time when the session should be closed in milliseconds
     */
    default long expiry(final Host bookmark) {
        // The timeout is given in seconds and converted to milliseconds. The configured difference
        // is subtracted so streams are closed before the connection times out. For example, 30 s
        // with a difference of 5000 ms gives 25000 ms.
        final long timeout = ConnectionTimeoutFactory.get(bookmark).getTimeout() * 1000L;
        final long diff = HostPreferencesFactory.get(bookmark).getLong("fs.streams.close.diff.ms");
        return timeout - diff;
    }
}
