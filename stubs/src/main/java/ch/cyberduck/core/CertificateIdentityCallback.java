/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Asks the user to choose a client certificate
 */
public interface CertificateIdentityCallback {
    /**
     * @return The chosen certificate
     * @throws ConnectionCanceledException None chosen
     */
    X509Certificate prompt(String hostname, List<X509Certificate> certificates) throws ConnectionCanceledException;
}
