/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.Optional;

/**
 * Told about a directory listing in progress. A listing service calls {@link #chunk} with the whole list read so
 * far, each time more entries are read. Whoever runs the listing calls {@link #cleanup(Path, AttributedList, Optional)}
 * once at the end; by default that reports the failure to {@link #error} or the complete listing to
 * {@link #finish(AttributedList)}.
 */
public interface ListProgressListener extends ProgressListener {

    /**
     * @param directory Directory listed
     * @param list      Entries read so far
     * @throws ConnectionCanceledException To stop the listing
     */
    void chunk(Path directory, AttributedList<Path> list) throws ConnectionCanceledException;

    /**
     * Forget entries of a previous listing before the directory is listed again
     *
     * @return This
     */
    default ListProgressListener reset() throws BackgroundException {
        return this;
    }

    /**
     * Listing failed
     */
    default void error(final BackgroundException failure) {
        //
    }

    /**
     * Listing complete
     */
    default void finish() {
        //
    }

    /**
     * @param list Complete listing
     */
    default void finish(final AttributedList<Path> list) {
        this.finish();
    }

    /**
     * Listing ended without failure, directory not given
     */
    default void cleanup(final AttributedList<Path> list) {
        this.cleanup(null, list, Optional.empty());
    }

    /**
     * Listing ended
     *
     * @param directory Directory listed
     * @param list      Entries read
     * @param e         Failure if the listing did not complete
     */
    default void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        if(e.isPresent()) {
            this.error(e.get());
        }
        else {
            this.finish(list);
        }
    }
}
