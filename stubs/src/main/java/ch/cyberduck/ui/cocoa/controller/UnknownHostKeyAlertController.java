/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks whether to accept the host key the server sent: Allow (default) or Deny, with a checkbox to
 * remember the key.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.core.LocaleFactory;

import java.security.PublicKey;
import java.text.MessageFormat;

public class UnknownHostKeyAlertController extends AlertController {
    private final String title;
    private final String message;

    public UnknownHostKeyAlertController(final String hostname, final String fingerprint, final PublicKey key) {
        this(MessageFormat.format(LocaleFactory.localizedString("Unknown fingerprint", "Sftp"), hostname),
                MessageFormat.format(LocaleFactory.localizedString("The fingerprint for the {0} key sent by the server is {1}.", "Sftp"), key.getAlgorithm(), fingerprint));
    }

    /**
     * @param title   Title of the alert
     * @param message Text of the alert
     */
    protected UnknownHostKeyAlertController(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public NSAlert loadAlert() {
        final NSAlert alert = NSAlert.alert(title, message,
                LocaleFactory.localizedString("Allow", "Sftp"),
                LocaleFactory.localizedString("Deny", "Sftp"),
                null);
        alert.setShowsSuppressionButton(true);
        alert.suppressionButton().setTitle(LocaleFactory.localizedString("Always", "Sftp"));
        return alert;
    }
}
