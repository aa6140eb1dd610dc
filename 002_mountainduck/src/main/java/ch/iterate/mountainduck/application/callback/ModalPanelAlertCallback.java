/*
 * Turns a background failure into a modal retry prompt and reports whether the caller should try
 * again. The failure is classified first: cancellations return false without any window, and every
 * other type gets a BackgroundExceptionAlertController. ModalPanelAlertRunner attaches that
 * controller as a sheet to the bookmark's window when one exists, and otherwise runs it as its own
 * window, blocking until it closes. The button code then decides between retrying, running
 * reachability diagnostics, opening provider help or giving up.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DefaultProviderHelpService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.diagnostics.ReachabilityDiagnosticsFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.ui.cocoa.controller.BackgroundExceptionAlertController;
import ch.iterate.mountainduck.application.ModalPanelAlertRunner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModalPanelAlertCallback extends ProxyController implements AlertCallback {
    private static final Logger log = LogManager.getLogger(ModalPanelAlertCallback.class.getName());

    public ModalPanelAlertCallback() {
        //
    }

    public ModalPanelAlertCallback(final Controller controller) {
        //
    }

    @Override
    public boolean alert(final Host bookmark, final BackgroundException failure, final StringBuilder transcript) {
        // A cancel type means the operation was already aborted, so no alert is shown and false
        // tells the caller not to retry.
        final FailureDiagnostics.Type type = new DefaultFailureDiagnostics().determine(failure);
        switch(type) {
            case cancel:
                return false;
            default:
                if (log.isWarnEnabled()) {
                    log.warn(String.format("Display alert for failure %s", failure));
                }
                final BackgroundExceptionAlertController panel;
                // The second label reads Disconnect for network failures and Cancel for every
                // other type.
                panel = new BackgroundExceptionAlertController(failure,
                        bookmark,
                        LocaleFactory.localizedString("Try Again", "Alert"),
                        type == FailureDiagnostics.Type.network ? LocaleFactory.localizedString("Disconnect", "Main") : LocaleFactory.localizedString("Cancel", "Alert")) {
                    @Override
                    protected void loadBundle(final NSAlert alert) {
                        // The title is set before super.loadBundle runs, so the alert window
                        // carries the bookmark's display name.
                        alert.window().setTitle(BookmarkNameProvider.toString(bookmark));
                        super.loadBundle(alert);
                    }
                };
                // Blocks the calling thread until the panel is dismissed. In the standalone case,
                // if abort() releases the runner's latch before any button callback, the code
                // stays at the runner's starting value of -1.
                final int returncode = new ModalPanelAlertRunner().run(bookmark, panel);
                switch(returncode) {
                    // The alternate option runs reachability diagnostics for network
                    // failures or opens the provider help page for quota failures, and never
                    // retries.
                    case SheetCallback.ALTERNATE_OPTION:
                        switch(type) {
                            case network:
                                ReachabilityDiagnosticsFactory.get().diagnose(bookmark);
                                return false;
                            case quota:
                                BrowserLauncherFactory.get().open(new DefaultProviderHelpService().help(bookmark.getProtocol()));
                                return false;
                            default:
                                return false;
                        }
                    case SheetCallback.DEFAULT_OPTION:
                        // Only the default option returns true. Any other code, including -1, ends
                        // without a retry.
                        return true;
                    default:
                        return false;
                }
        }
    }
}
