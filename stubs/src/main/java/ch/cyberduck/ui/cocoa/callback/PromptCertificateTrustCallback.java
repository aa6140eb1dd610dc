/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks whether to trust the certificates of a server in the host's trust panel.
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.CertificateTrustCallback;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.keychain.SFCertificateTrustPanel;
import ch.cyberduck.core.keychain.SecTrustRef;
import ch.cyberduck.core.threading.DefaultMainAction;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PromptCertificateTrustCallback implements CertificateTrustCallback {
    private final Controller controller;

    public PromptCertificateTrustCallback(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public void prompt(final String hostname, final List<X509Certificate> certificates) throws ConnectionCanceledException {
        if(SFCertificateTrustPanel.NSOKButton != this.prompt(new SFCertificateTrustPanel(), new SecTrustRef(certificates))) {
            throw new ConnectionCanceledException();
        }
    }

    /**
     * Run the panel on the main thread
     *
     * @return Button chosen
     */
    protected int prompt(final SFCertificateTrustPanel panel, final SecTrustRef trustRef) {
        final AtomicInteger option = new AtomicInteger(SFCertificateTrustPanel.NSCancelButton);
        controller.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                option.set(panel.runModalForTrust_message(trustRef, null).intValue());
            }
        }, true);
        return option.get();
    }
}
