/*
 * Shows an alert only while a per-failure rate limiter allows it. Each distinct exception gets its
 * own limiter, created on first use from the host's configured rate and dropped after the
 * configured expiry.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * Suppress alerts if alert repeats within rate limit
 */
public class RateLimitingAlertCallback implements AlertCallback {
    private static final Logger log = LogManager.getLogger(RateLimitingAlertCallback.class.getName());

    /**
     * Keyed by the exception itself; alerts share a limiter only when their exceptions are equal
     * as map keys.
     */
    private final Cache<BackgroundException, RateLimiter> cache;
    private final AlertCallback proxy;

    public RateLimitingAlertCallback(final AlertCallback proxy, final Host bookmark) {
        this(proxy,
                HostPreferencesFactory.get(bookmark).getDouble("alert.ratelimit.persecond"),
                HostPreferencesFactory.get(bookmark).getLong("alert.ratelimit.expiry.ms")
        );
    }

    protected RateLimitingAlertCallback(final AlertCallback proxy, final Double rate, final Long expiry) {
        this.proxy = proxy;
        // Sharp expiry with no timer lag removes each limiter exactly at its expiry time after
        // writing, so an alert repeated after that gets a fresh limiter.
        cache = Cache2kBuilder.of(BackgroundException.class, RateLimiter.class)
                .loader(key -> RateLimiter.create(rate))
                .expireAfterWrite(expiry, TimeUnit.MILLISECONDS)
                .timerLag(0L, TimeUnit.MILLISECONDS)
                // Uses exact time, accurate
                .sharpExpiry(true)
                .build();
    }

    @Override
    public boolean alert(final Host bookmark, final BackgroundException failure) {
        // tryAcquire does not wait. At a rate of 1 per second, the first failure is shown, and an
        // equal failure within that second returns false and is only logged.
        if(cache.get(failure).tryAcquire()) {
            return proxy.alert(bookmark, failure);
        }
        log.debug("Suppress rate limited alert {}", failure.toString());
        return false;
    }
}
