/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks whether to accept the host key the server sent, which differs from the one kept since the last connection:
 * Allow (default) or Deny, with a checkbox to remember the key.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.core.LocaleFactory;

import java.security.PublicKey;
import java.text.MessageFormat;

public class ChangedHostKeyAlertController extends UnknownHostKeyAlertController {

    public ChangedHostKeyAlertController(final String hostname, final String fingerprint, final PublicKey key) {
        super(MessageFormat.format(LocaleFactory.localizedString("Changed fingerprint", "Sftp"), hostname),
                MessageFormat.format(LocaleFactory.localizedString("The fingerprint for the {0} key sent by the server is {1}. The host key has changed since the last connection.", "Sftp"), key.getAlgorithm(), fingerprint));
    }
}
