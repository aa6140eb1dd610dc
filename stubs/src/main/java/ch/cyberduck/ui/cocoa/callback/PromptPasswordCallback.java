/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for a password in a sheet of the controller (PasswordController).
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.ui.cocoa.controller.PasswordController;

public class PromptPasswordCallback implements PasswordCallback {
    private final Controller controller;

    /**
     * Sheet asking now, to be closed by close(input)
     */
    private volatile PasswordController prompt;

    public PromptPasswordCallback(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public Credentials prompt(final Host bookmark, final String title, final String reason, final LoginOptions options) throws LoginCanceledException {
        final Credentials credentials = new Credentials().withSaved(options.save);
        prompt = new PasswordController(bookmark, credentials, title, reason, options);
        try {
            if(SheetCallback.CANCEL_OPTION == this.alert(prompt)) {
                throw new LoginCanceledException();
            }
            return credentials;
        }
        finally {
            prompt = null;
        }
    }

    /**
     * Close the sheet asking with the input as if typed
     */
    @Override
    public void close(final String input) {
        final PasswordController c = prompt;
        if(null != c) {
            c.setPasswordFieldText(input);
            c.passwordFieldTextDidChange(null);
            c.closeSheetWithOption(SheetCallback.DEFAULT_OPTION);
        }
    }

    /**
     * @return Option the sheet closed with
     */
    protected int alert(final SheetController sheet) {
        if(controller instanceof ProxyController) {
            return ((ProxyController) controller).alert(sheet);
        }
        return new ProxyController().alert(sheet);
    }
}
