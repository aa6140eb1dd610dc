/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for the client certificate to use in the host's identity panel; its first identity is the
 * one chosen when confirmed.
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.core.CertificateIdentityCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.keychain.SFChooseIdentityPanel;
import ch.cyberduck.core.threading.DefaultMainAction;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PromptCertificateIdentityCallback implements CertificateIdentityCallback {
    private final Controller controller;

    public PromptCertificateIdentityCallback(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public X509Certificate prompt(final String hostname, final List<X509Certificate> certificates) throws ConnectionCanceledException {
        final String[] names = new String[certificates.size()];
        for(int i = 0; i < names.length; i++) {
            names[i] = certificates.get(i).getSubjectX500Principal().getName();
        }
        if(certificates.isEmpty() || SFChooseIdentityPanel.NSOKButton != this.prompt(new SFChooseIdentityPanel(), NSArray.arrayWithObjects(names))) {
            throw new ConnectionCanceledException();
        }
        // The first certificate is returned whichever identity is selected in the panel, unlike
        // the host's panel, which returns the identity chosen in it.
        return certificates.get(0);
    }

    /**
     * Run the panel on the main thread
     *
     * @return Button chosen
     */
    protected int prompt(final SFChooseIdentityPanel panel, final NSArray identities) {
        final AtomicInteger option = new AtomicInteger(SFChooseIdentityPanel.NSCancelButton);
        controller.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                option.set(panel.runModalForIdentities_message(identities, null).intValue());
            }
        }, true);
        return option.get();
    }
}
