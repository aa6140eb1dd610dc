/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Power management assertions. Headless on this machine: held locks are only counted.
 */
public class IOKitSleepPreventer implements SleepPreventer {
    private static final Logger log = LogManager.getLogger(IOKitSleepPreventer.class.getName());

    private static final Set<String> locks = Collections.synchronizedSet(new HashSet<>());

    @Override
    public String lock() {
        // Unlike the macOS class, this takes no IOKit power assertion.
        final String lock = UUID.randomUUID().toString();
        locks.add(lock);
        log.debug("Prevent sleep with lock {} ({} held)", lock, locks.size());
        return lock;
    }

    @Override
    public void release(final String lock) {
        if(locks.remove(lock)) {
            log.debug("Release sleep lock {} ({} held)", lock, locks.size());
        }
    }
}
