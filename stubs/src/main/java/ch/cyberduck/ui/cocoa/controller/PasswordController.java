/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for a password. What is typed in the field is taken into the credentials; Cancel is the
 * third button (CANCEL_OPTION).
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginOptions;

import org.rococoa.Rococoa;

/**
 * The bookmark and options are stored but never read, so no save-password checkbox appears, unlike
 * the host's controller, which offers one when the options allow the keychain.
 */
public class PasswordController extends AlertController {
    private final Host bookmark;
    private final Credentials credentials;
    private final String title;
    private final String reason;
    private final LoginOptions options;

    private final NSSecureTextField passwordField = Rococoa.create(NSSecureTextField.class);

    public PasswordController(final Host bookmark, final Credentials credentials, final String title, final String reason, final LoginOptions options) {
        this.bookmark = bookmark;
        this.credentials = credentials;
        this.title = title;
        this.reason = reason;
        this.options = options;
    }

    @Override
    public NSAlert loadAlert() {
        final NSAlert alert = NSAlert.alert(title, reason,
                LocaleFactory.localizedString("Continue", "Credentials"), null, LocaleFactory.localizedString("Cancel", "Alert"));
        alert.window().contentView().addSubview(passwordField);
        return alert;
    }

    public void setPasswordFieldText(final String input) {
        passwordField.setStringValue(input);
    }

    /**
     * The password was typed
     */
    public void passwordFieldTextDidChange(final NSNotification notification) {
        credentials.setPassword(passwordField.stringValue());
    }

    @Override
    public void callback(final int returncode) {
        if(SheetCallback.DEFAULT_OPTION == returncode) {
            credentials.setPassword(passwordField.stringValue());
        }
    }
}
