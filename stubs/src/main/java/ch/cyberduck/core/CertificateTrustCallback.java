/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Asks the user whether to trust a server certificate that does not validate
 */
public interface CertificateTrustCallback {
    /**
     * Returns when the user trusts the certificates
     *
     * @throws ConnectionCanceledException The user does not trust them
     */
    void prompt(String hostname, List<X509Certificate> certificates) throws ConnectionCanceledException;
}
