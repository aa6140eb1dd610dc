/*
 * Lets the user pick a client certificate identity. Window controllers keep the inherited prompt;
 * any other controller runs the identity panel modally on the main thread. The panel's return code
 * is passed back unchanged.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.WindowController;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.keychain.SFChooseIdentityPanel;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback;

import java.util.concurrent.atomic.AtomicInteger;

public class ModalPromptCertificateIdentityCallback extends PromptCertificateIdentityCallback {
    private final Controller controller;

    public ModalPromptCertificateIdentityCallback(final Controller controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    protected int prompt(final SFChooseIdentityPanel panel, NSArray identities) {
        if (controller instanceof WindowController) {
            return super.prompt(panel, identities);
        }
        else {
            final AtomicInteger option = new AtomicInteger();
            // The true flag makes the call wait for the main-thread action, so option holds the
            // panel's code when it is read. If the action never sets it, option stays at the
            // AtomicInteger default of 0.
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    option.set(panel.runModalForIdentities_message(identities, null).intValue());
                }
            }, true);
            return option.get();
        }
    }
}
