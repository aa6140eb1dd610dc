/*
 * Read strategy that hands out one stream of allocation bytes, built from a NullInputStream, for
 * every request, whatever the file, length or offset. It never reports a marker as held.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.DefaultStreamCloser;

import java.io.InputStream;

import org.apache.commons.io.input.NullInputStream;

public class NullReadStrategy implements ReadStrategy {
    private final InputStream in;

    public NullReadStrategy(final long allocation) {
        in = new EndOfFileCloseInputStream(new NullInputStream(allocation));
    }

    @Override
    public InputStream read(final Path file, final Long length, final Long offset) {
        // Returns the same instance on every call, so reads across calls share one position.
        return in;
    }

    @Override
    public void close(final Path file) throws BackgroundException {
        new DefaultStreamCloser().close(in);
    }

    @Override
    public boolean contains(final Marker marker, final Long length) {
        // Always false, so no marker or length counts as available here.
        return false;
    }
}
