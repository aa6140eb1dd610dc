/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.ssl;

import ch.cyberduck.core.CertificateStore;
import ch.cyberduck.core.CertificateTrustCallback;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trusts server certificates that the system trust store validates; for others the certificate store asks the user
 * through the callback.
 */
public class KeychainX509TrustManager implements X509TrustManager {
    private static final Logger log = LogManager.getLogger(KeychainX509TrustManager.class.getName());

    private final CertificateTrustCallback prompt;
    private final DefaultTrustManagerHostnameCallback hostname;
    private final CertificateStore store;

    private final X509TrustManager system;

    public KeychainX509TrustManager(final CertificateTrustCallback prompt, final DefaultTrustManagerHostnameCallback hostname,
                                    final CertificateStore store) {
        this.prompt = prompt;
        this.hostname = hostname;
        this.store = store;
        this.system = systemTrustManager();
    }

    private static X509TrustManager systemTrustManager() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for(TrustManager manager : factory.getTrustManagers()) {
                if(manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch(GeneralSecurityException e) {
            log.error("No system trust store. {}", e.getMessage());
        }
        return null;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if(null == system) {
            throw new CertificateException("No system trust store");
        }
        system.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            if(null == system) {
                throw new CertificateException("No system trust store");
            }
            system.checkServerTrusted(chain, authType);
        }
        catch(CertificateException e) {
            log.warn("Server certificate for {} not trusted by system. {}", hostname.getTarget(), e.getMessage());
            if(!store.verify(prompt, hostname.getTarget(), Arrays.asList(chain))) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null == system ? new X509Certificate[0] : system.getAcceptedIssuers();
    }
}
