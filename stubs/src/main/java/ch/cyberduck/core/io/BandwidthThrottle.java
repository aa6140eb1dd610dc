/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import java.util.concurrent.TimeUnit;

/**
 * Limits throughput to a number of bytes per second
 */
public class BandwidthThrottle {
    /**
     * No limit
     */
    public static final float UNLIMITED = -1f;

    /**
     * Bytes per second or {@link #UNLIMITED}
     */
    private final float rate;
    /**
     * Start of the current one second window
     */
    private long windowStart = System.nanoTime();
    /**
     * Bytes allowed so far in the current window
     */
    private long bytesInWindow;

    /**
     * @param rate Bytes per second; zero or less for no limit
     */
    public BandwidthThrottle(final float rate) {
        this.rate = rate > 0 ? rate : UNLIMITED;
    }

    public float getRate() {
        return rate;
    }

    /**
     * Blocks until the bytes may be sent
     *
     * @param desired Number of bytes the caller wants to transfer
     * @return Number of bytes allowed now, at least one
     */
    public synchronized int request(final int desired) {
        if(rate == UNLIMITED) {
            return desired;
        }
        final long perWindow = Math.max(1L, (long) rate);
        while(true) {
            final long now = System.nanoTime();
            if(now - windowStart >= TimeUnit.SECONDS.toNanos(1L)) {
                windowStart = now;
                bytesInWindow = 0L;
            }
            final long remaining = perWindow - bytesInWindow;
            if(remaining > 0) {
                final int allowed = (int) Math.min(desired, remaining);
                bytesInWindow += allowed;
                return Math.max(1, allowed);
            }
            final long sleep = TimeUnit.SECONDS.toNanos(1L) - (now - windowStart);
            try {
                TimeUnit.NANOSECONDS.sleep(Math.max(1L, sleep));
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return Math.max(1, desired);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("BandwidthThrottle{rate=%s}", rate);
    }
}
