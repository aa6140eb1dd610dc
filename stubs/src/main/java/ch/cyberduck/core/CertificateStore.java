/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Certificates the user has trusted and client certificates (identities) available
 */
public interface CertificateStore {

    /**
     * @return True if the certificates were trusted before or the user trusts them now
     */
    boolean verify(CertificateTrustCallback prompt, String hostname, List<X509Certificate> certificates);

    /**
     * @return Client certificates
     */
    List<X509Certificate> list();
}
