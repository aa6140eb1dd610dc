/*
 * Widens partial-content fetches for items read sequentially. reserve looks for an earlier
 * reservation whose effective end lies inside the new requested range. If it finds one, it
 * replaces it with a reservation whose effective end adds a read-ahead window. That window starts
 * at minimum, doubles each time, is capped, is rounded up to the alignment and is clipped to the
 * content length. release drops or trims a reservation by how far the fetch actually got, and the
 * per-item lists live in one cache guarded by a single lock.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultFileProviderPartialContentReadAhead implements FileProviderPartialContentReadAhead {
    private static final Logger log = LogManager.getLogger(DefaultFileProviderPartialContentReadAhead.class.getName());

    private final int trackcount;
    private final long minimum;
    private final long maximum;
    private final long factor;

    /**
     * Oldest entry first for each item, which evict relies on; the loader supplies an empty list
     * for an item not yet tracked.
     */
    private final LRUCache<String, List<Reservation>> items = LRUCache.usingLoader(itemIdentifier -> new ArrayList<>());

    /**
     * Guards the plain ArrayLists that reserve and release both read and change.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public DefaultFileProviderPartialContentReadAhead() {
        this(
                PreferencesFactory.get().getLong("fileprovider.fetch.partial.readahead.minimum"),
                PreferencesFactory.get().getLong("fileprovider.fetch.partial.readahead.maximum"),
                PreferencesFactory.get().getLong("fileprovider.fetch.partial.readahead.factor"),
                PreferencesFactory.get().getInteger("fileprovider.fetch.partial.readahead.trackcount"));
    }

    public DefaultFileProviderPartialContentReadAhead(final long minimum, final long maximum, final long factor, final int trackcount) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.factor = factor;
        this.trackcount = trackcount;
    }

    @Override
    public Reservation reserve(final String itemIdentifier, final long requestedStart, final long requestedEnd,
                               final long contentLength, final int alignment) {
        lock.lock();
        try {
            //Extend the effective end of the new reservation with a read-ahead range
            //based on a neighbour reservation ending within the requested range.
            final List<Reservation> reservations = items.get(itemIdentifier);
            // Matches a reservation whose effective end falls within the requested range, meaning
            // the new request continues that fetch; the first match in list order wins.
            final Optional<Reservation> optional = reservations.stream().filter(r -> requestedStart <= r.effectiveEnd && requestedEnd >= r.effectiveEnd).findFirst();
            long effectiveEnd;
            if(optional.isPresent()) {
                //Increase assumed read-ahead for sequential read access
                final long cap = Math.min(maximum, Math.max(minimum, contentLength / factor));
                final Reservation candidate = optional.get();
                // Example: minimum 1000, maximum 8000, factor 10 and contentLength 50000 give cap
                // min(8000, max(1000, 5000)) = 5000; a candidate read-ahead of 0 yields a window
                // of 1000, and one of 3000 yields min(5000, 6000) = 5000.
                final long readAheadWindow = Math.min(cap, 0L == candidate.getReadAhead() ? minimum : candidate.getReadAhead() * 2);
                effectiveEnd = Math.min(contentLength, align(requestedEnd + readAheadWindow, alignment));
                log.debug("Calculated effective end {} from previous reservation {} for {}", effectiveEnd, candidate, itemIdentifier);
                // Remove previous reservation
                reservations.remove(candidate);
            }
            else {
                log.debug("No previous reservation matching ({}-{}) for {}", requestedStart, requestedEnd, itemIdentifier);
                effectiveEnd = requestedEnd;
            }
            // Read to end of file when the remainder is within the minimum
            if(contentLength - requestedEnd <= minimum) {
                // Applies with or without a match: contentLength 50000, requestedEnd 49500 and
                // minimum 1000 leave 500 bytes, so the fetch runs to 50000.
                effectiveEnd = contentLength;
            }
            // Add new reservation
            final Reservation reservation = new Reservation(itemIdentifier, requestedStart, requestedEnd, effectiveEnd, contentLength);
            reservations.add(reservation);
            // Runs after the add, so the new entry counts toward trackcount.
            evict(itemIdentifier);
            if(effectiveEnd > requestedEnd) {
                log.debug("Extend fetch of ({}-{}) to {} for {}", requestedStart, requestedEnd, effectiveEnd, itemIdentifier);
            }
            return reservation;
        }
        finally {
            lock.unlock();
        }
    }

    private void evict(final String itemIdentifier) {
        final List<Reservation> reservations = items.get(itemIdentifier);
        // Removes at most one entry per call: with trackcount 4 and five entries, the two oldest
        // are compared and the one spanning fewer bytes from requestedStart to effectiveEnd is
        // dropped.
        if(reservations.size() > trackcount) {
            // Find oldest half of reservations
            reservations.subList(0, Math.max(1, reservations.size() / 2))
                    // Remove shortest reservation
                    .stream().min(Comparator.comparingLong(r -> r.effectiveEnd - r.requestedStart)).ifPresent(r -> {
                log.debug("Evicting reservation {} for {}", r, itemIdentifier);
                reservations.remove(r);
            });
        }
    }

    @Override
    public void release(final Reservation reservation, final long offset) {
        lock.lock();
        try {
            // Checked first so that get's loader does not create a list for an item that is not
            // tracked.
            if(items.contains(reservation.itemIdentifier)) {
                final List<Reservation> reservations = items.get(reservation.itemIdentifier);
                // Offsets at or past effectiveEnd but short of contentLength change nothing, which
                // leaves the reservation for reserve to continue.
                if(offset >= reservation.contentLength) {
                    // Reached end of file
                    log.debug("Remove reservation {} reached end of file", reservation);
                    reservations.remove(reservation);
                }
                else if(offset < reservation.requestedEnd) {
                    // Failed to materialize requested range
                    log.debug("Remove reservation {} failed to materialize requested range", reservation);
                    reservations.remove(reservation);
                }
                else if(offset < reservation.effectiveEnd) {
                    // The fetch passed the requested range but stopped before effectiveEnd; the
                    // entry is replaced in place by one ending at offset, so the next reserve
                    // matches against where data actually ends.
                    final int index = reservations.indexOf(reservation);
                    if(index != -1) {
                        // Break prior reaching effective end
                        log.debug("Remove reservation {} aborted at {} prior reaching the reserved end", reservation, offset);
                        reservations.set(index, new Reservation(reservation.itemIdentifier, reservation.requestedStart, reservation.requestedEnd,
                                offset, reservation.contentLength));
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Rounds up to a multiple of alignment: 5000 with 4096 gives 8192, and 8192 stays 8192;
     * alignment must be nonzero because it is the divisor.
     */
    private static long align(final long value, final int alignment) {
        return value % alignment == 0 ? value : value / alignment * alignment + alignment;
    }
}
