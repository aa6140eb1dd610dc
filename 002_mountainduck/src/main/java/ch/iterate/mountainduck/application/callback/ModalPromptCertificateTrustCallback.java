/*
 * Asks the user whether to trust a server certificate chain. Window controllers keep the inherited
 * prompt; any other controller runs the trust panel modally on the main thread and returns its
 * code unchanged.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.WindowController;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.keychain.SFCertificateTrustPanel;
import ch.cyberduck.core.keychain.SecTrustRef;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback;

import java.util.concurrent.atomic.AtomicInteger;

public class ModalPromptCertificateTrustCallback extends PromptCertificateTrustCallback {
    private final Controller controller;

    public ModalPromptCertificateTrustCallback(final Controller controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    protected int prompt(final SFCertificateTrustPanel panel, final SecTrustRef trustRef) {
        if (controller instanceof WindowController) {
            return super.prompt(panel, trustRef);
        }
        else {
            final AtomicInteger option = new AtomicInteger();
            // The call waits for the main-thread action to finish. option starts at 0 and keeps
            // that value if the panel never sets it.
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    option.set(panel.runModalForTrust_message(trustRef, null).intValue());
                }
            }, true);
            return option.get();
        }
    }
}
