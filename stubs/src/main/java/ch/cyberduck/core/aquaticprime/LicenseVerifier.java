/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

/**
 * A check of a licence
 */
public interface LicenseVerifier {
    /**
     * @return True if valid; otherwise the callback is told why
     */
    boolean verify(LicenseVerifierCallback callback);
}
