/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The certificate keychain. Headless on this machine: certificates trusted by the user are remembered in memory; there
 * are no client certificates.
 */
public final class CertificateStoreFactory {
    private static final Logger log = LogManager.getLogger(CertificateStoreFactory.class.getName());

    private static final Set<X509Certificate> trusted = Collections.synchronizedSet(new HashSet<>());

    private static final CertificateStore store = new CertificateStore() {
        @Override
        public boolean verify(final CertificateTrustCallback prompt, final String hostname, final List<X509Certificate> certificates) {
            if(certificates.isEmpty()) {
                return false;
            }
            if(trusted.contains(certificates.get(0))) {
                return true;
            }
            try {
                prompt.prompt(hostname, certificates);
            }
            catch(ConnectionCanceledException e) {
                log.warn("Certificate for {} not trusted", hostname);
                return false;
            }
            trusted.add(certificates.get(0));
            return true;
        }

        @Override
        public List<X509Certificate> list() {
            return new ArrayList<>();
        }
    };

    private CertificateStoreFactory() {
    }

    public static CertificateStore get() {
        return store;
    }
}
