/*
 * Turns read-ahead off: reserve returns a reservation whose effective end equals the requested end
 * and tracks nothing, and release ignores its input.
 */
package ch.iterate.mountainduck.fileprovider;

public class DisabledFileProviderPartialContentReadAhead implements FileProviderPartialContentReadAhead {
    @Override
    public Reservation reserve(final String itemIdentifier, final long requestedStart, final long requestedEnd,
                               final long contentLength, final int alignment) {
        return new Reservation(itemIdentifier, requestedStart, requestedEnd, requestedEnd, contentLength);
    }

    @Override
    public void release(final Reservation reservation, final long offset) {

    }
}
