/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Alert showing a failure: its message and detail, with two buttons.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.commons.lang3.StringUtils;

/**
 * The bookmark is kept but never read, so this alert has no help button, unlike the host's
 * controller, which offers help for the bookmark's protocol.
 */
public class BackgroundExceptionAlertController extends AlertController {
    private final BackgroundException failure;
    private final Host bookmark;
    private final String defaultButton;
    private final String alternateButton;

    public BackgroundExceptionAlertController(final BackgroundException failure, final Host bookmark,
                                              final String defaultButton, final String alternateButton) {
        this.failure = failure;
        this.bookmark = bookmark;
        this.defaultButton = defaultButton;
        this.alternateButton = alternateButton;
    }

    @Override
    public NSAlert loadAlert() {
        final NSAlert alert = NSAlert.alert(
                StringUtils.isBlank(failure.getMessage()) ? LocaleFactory.localizedString("Unknown") : failure.getMessage(),
                StringUtils.isBlank(failure.getDetail()) ? LocaleFactory.localizedString("Unknown") : failure.getDetail(),
                defaultButton, alternateButton, null);
        alert.setAlertStyle(NSAlert.NSWarningAlertStyle);
        return alert;
    }
}
