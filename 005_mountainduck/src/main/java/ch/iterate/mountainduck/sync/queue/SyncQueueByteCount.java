/*
 * Keeps a byte total shared across threads; increment and decrement atomically add or subtract a
 * positive size and return the new total, while zero or negative sizes only log a warning and
 * return the unchanged total.
 */
package ch.iterate.mountainduck.sync.queue;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SyncQueueByteCount {

    private static final Logger log = Logger.getLogger(SyncQueueByteCount.class.getName());

    private final AtomicLong byteCount = new AtomicLong(0);

    public long get() {
        return this.byteCount.get();
    }

    public void reset() {
        this.byteCount.set(0);
    }

    /**
     * A null size throws NullPointerException when it is unboxed for the comparison.
     */
    public long increment(final Long size) {
        if(size > 0) {
            return this.byteCount.addAndGet(size);
        }

        log.warn(String.format("Invalid value %d for byte count increment", size));
        return this.get();
    }

    public long decrement(final long size) {
        if(size > 0) {
            return this.byteCount.addAndGet(-size);
        }

        log.warn(String.format("Invalid value %d for byte count decrement", size));
        return this.get();
    }
}
