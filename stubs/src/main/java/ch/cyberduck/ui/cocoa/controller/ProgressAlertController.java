/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Shows progress while a caller waits, with a Cancel button (the first button). Nobody answers
 * it: it stays until the caller's wait ends or it is cancelled.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;

import java.util.concurrent.CountDownLatch;

public class ProgressAlertController extends AlertController {
    private final CountDownLatch signal;
    private final String title;
    private final String message;
    private final Protocol protocol;

    public ProgressAlertController(final CountDownLatch signal, final String title, final String message, final Protocol protocol) {
        this.signal = signal;
        this.title = title;
        this.message = message;
        this.protocol = protocol;
    }

    @Override
    public NSAlert loadAlert() {
        return NSAlert.alert(title, message, LocaleFactory.localizedString("Cancel", "Alert"), null, null);
    }

    /**
     * Progress is watched, not answered
     */
    @Override
    public void windowDidBecomeKey(final NSNotification notification) {
        //
    }
}
