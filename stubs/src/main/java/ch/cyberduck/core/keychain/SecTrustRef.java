/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.keychain;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A trust evaluation of a certificate chain for a host
 */
public class SecTrustRef {

    private final List<X509Certificate> certificates;

    public SecTrustRef(final List<X509Certificate> certificates) {
        this.certificates = new ArrayList<>(certificates);
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }
}
