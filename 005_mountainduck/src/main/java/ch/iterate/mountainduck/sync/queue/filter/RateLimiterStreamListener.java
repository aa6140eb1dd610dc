/*
 * Wraps a StreamListener and passes on sent and recv calls only when the rate limiter grants a
 * permit, which is about ten per second. Calls that get no permit are dropped, so their byte
 * counts never reach the wrapped listener.
 */
package ch.iterate.mountainduck.sync.queue.filter;

import ch.cyberduck.core.io.StreamListener;

import com.google.common.util.concurrent.RateLimiter;

/**
 * Adapter for rate limiting stream updates
 */
public class RateLimiterStreamListener implements StreamListener {
    private final StreamListener proxy;
    private final RateLimiter limiter;

    public RateLimiterStreamListener(final StreamListener proxy) {
        this.proxy = proxy;
        this.limiter = RateLimiter.create(10d);
    }

    @Override
    public void sent(final long bytes) {
        if(limiter.tryAcquire()) {
            proxy.sent(bytes);
        }
    }

    @Override
    public void recv(final long bytes) {
        if(limiter.tryAcquire()) {
            proxy.recv(bytes);
        }
    }
}
