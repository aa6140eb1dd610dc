/*
 * Shows a password-only prompt for a host and keeps the controller of the latest prompt, so that
 * close can fill in and submit its password field from code. prompt blocks on
 * ModalPanelAlertRunner until the panel closes. close does nothing until prompt has run at least
 * once.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.ui.cocoa.controller.PasswordController;
import ch.iterate.mountainduck.application.ModalPanelAlertRunner;

public class ModalPanelPasswordCallback implements PasswordCallback {
    /**
     * Currently active controller
     */
    private PasswordController controller;

    public ModalPanelPasswordCallback() {
        //
    }

    public ModalPanelPasswordCallback(final Controller controller) {
        //
    }

    @Override
    public void close(final String input) {
        if (null == controller) {
            return;
        }
        controller.setPasswordFieldText(input);
        // Posting the text-change notification makes the controller react as if the input had been
        // typed, before the sheet closes with option 0.
        controller.passwordFieldTextDidChange(NSNotification.notificationWithName("NSControlTextDidChangeNotification", input));
        controller.closeSheetWithOption(0);
    }

    @Override
    public Credentials prompt(final Host host,
                              final String title, final String reason,
                              final LoginOptions options)
            throws LoginCanceledException {
        // The save flag from the options is set on the credentials before the panel edits them.
        final Credentials credentials = new Credentials()
                .withSaved(options.save);
        // Stored in the field so that a later close call reaches this prompt. It is replaced by
        // each prompt and is never cleared.
        controller = new PasswordController(host, credentials, title, reason, options);
        if (new ModalPanelAlertRunner().run(host, controller) == -1) {
            throw new LoginCanceledException();
        }
        return credentials;
    }
}
