/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.ssl;

import ch.cyberduck.core.CertificateIdentityCallback;
import ch.cyberduck.core.CertificateStore;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import javax.net.ssl.X509KeyManager;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Client certificates from the certificate store; when there are any, the user chooses one through the callback.
 * Private keys of identities are not available to this stand-in, so no client certificate is presented.
 */
public class KeychainX509KeyManager implements X509KeyManager {

    private final CertificateIdentityCallback prompt;
    private final Host bookmark;
    private final CertificateStore store;

    public KeychainX509KeyManager(final CertificateIdentityCallback prompt, final Host bookmark, final CertificateStore store) {
        this.prompt = prompt;
        this.bookmark = bookmark;
        this.store = store;
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return this.aliases();
    }

    /**
     * Ignores key type and issuers and offers every stored certificate, unlike the library's
     * manager, which offers only matching ones.
     */
    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        final List<X509Certificate> certificates = store.list();
        if(certificates.isEmpty()) {
            return null;
        }
        try {
            final X509Certificate selected = prompt.prompt(bookmark.getHostname(), certificates);
            return null == selected ? null : selected.getSubjectX500Principal().getName();
        }
        catch(ConnectionCanceledException e) {
            return null;
        }
    }

    private String[] aliases() {
        return store.list().stream().map(c -> c.getSubjectX500Principal().getName()).toArray(String[]::new);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return new String[0];
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return store.list().stream().filter(c -> c.getSubjectX500Principal().getName().equals(alias)).toArray(X509Certificate[]::new);
    }

    /**
     * Always null here, unlike the library, which returns the key of the identity stored under the
     * alias.
     */
    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return null;
    }
}
