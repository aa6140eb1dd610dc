/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for username and password. Login (the default button) writes the fields to the bookmark's
 * credentials; Cancel is the third button (CANCEL_OPTION).
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginOptions;

import org.rococoa.Rococoa;

/**
 * The options are stored but never read, so no keychain checkbox appears and both fields are
 * always offered, unlike the host's controller, which shapes the sheet by the login options.
 */
public class LoginController extends AlertController {
    private final Host bookmark;
    private final String title;
    private final String reason;
    private final LoginOptions options;

    private final NSTextField usernameField = Rococoa.create(NSTextField.class);
    private final NSSecureTextField passwordField = Rococoa.create(NSSecureTextField.class);

    public LoginController(final Host bookmark, final String title, final String reason, final LoginOptions options) {
        this.bookmark = bookmark;
        this.title = title;
        this.reason = reason;
        this.options = options;
        usernameField.setStringValue(bookmark.getCredentials().getUsername());
        passwordField.setStringValue(bookmark.getCredentials().getPassword());
    }

    @Override
    public NSAlert loadAlert() {
        final NSAlert alert = NSAlert.alert(title, reason,
                LocaleFactory.localizedString("Login", "Login"), null, LocaleFactory.localizedString("Cancel", "Alert"));
        alert.window().contentView().addSubview(usernameField);
        alert.window().contentView().addSubview(passwordField);
        return alert;
    }

    @Override
    public void callback(final int returncode) {
        if(SheetCallback.DEFAULT_OPTION == returncode) {
            bookmark.getCredentials().setUsername(usernameField.stringValue());
            bookmark.getCredentials().setPassword(passwordField.stringValue());
        }
    }
}
