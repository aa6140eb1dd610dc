/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Warns before a login over an insecure connection: continue (default) or cancel, optionally with
 * a "don't show again" checkbox.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;

public class InsecureLoginAlertController extends AlertController {
    private final String title;
    private final String message;
    private final String defaultButton;
    private final String cancelButton;
    private final Protocol protocol;
    private final boolean suppression;

    public InsecureLoginAlertController(final String title, final String message, final String defaultButton, final String cancelButton,
                                        final Protocol protocol, final boolean suppression) {
        this.title = title;
        this.message = message;
        this.defaultButton = defaultButton;
        this.cancelButton = cancelButton;
        this.protocol = protocol;
        this.suppression = suppression;
    }

    @Override
    public NSAlert loadAlert() {
        // The cancel button is the third button, closing with CANCEL_OPTION
        final NSAlert alert = NSAlert.alert(title, message, defaultButton, null, cancelButton);
        alert.setShowsSuppressionButton(suppression);
        alert.suppressionButton().setTitle(LocaleFactory.localizedString("Don't show again", "Credentials"));
        return alert;
    }
}
