/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

/**
 * Told why a licence failed to verify
 */
public interface LicenseVerifierCallback {
    void failure(InvalidLicenseException failure);
}
