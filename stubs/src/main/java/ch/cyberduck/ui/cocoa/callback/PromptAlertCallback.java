/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Shows a failure in an alert of the controller: Try Again (the default) answers true.
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.ui.cocoa.controller.BackgroundExceptionAlertController;

public class PromptAlertCallback implements AlertCallback {
    private final Controller controller;

    public PromptAlertCallback(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean alert(final Host host, final BackgroundException failure, final StringBuilder transcript) {
        final BackgroundExceptionAlertController sheet = new BackgroundExceptionAlertController(failure, host,
                LocaleFactory.localizedString("Try Again", "Alert"), LocaleFactory.localizedString("Cancel", "Alert"));
        final ProxyController proxy = controller instanceof ProxyController ? (ProxyController) controller : new ProxyController();
        return SheetCallback.DEFAULT_OPTION == proxy.alert(sheet);
    }
}
