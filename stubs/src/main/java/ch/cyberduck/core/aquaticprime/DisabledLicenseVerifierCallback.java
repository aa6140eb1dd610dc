/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only logs failures
 */
public class DisabledLicenseVerifierCallback implements LicenseVerifierCallback {
    private static final Logger log = LogManager.getLogger(DisabledLicenseVerifierCallback.class.getName());

    @Override
    public void failure(final InvalidLicenseException failure) {
        log.warn("License verification failed. {} {}", failure.getMessage(), failure.getDetail());
    }
}
