/*
 * Collects login input through blocking modal panels: username and password, a private key file,
 * consent to an insecure connection, and a progress alert shown while the caller waits on a latch.
 * Each alert goes through ModalPanelAlertRunner, which uses the bookmark's window as the sheet
 * parent when there is one and blocks the calling thread until the panel closes. The file chooser
 * instead runs on the main thread while the caller waits on its own latch. A result of -1 from the
 * runner is read as a cancellation. Password-only prompts are inherited from
 * ModalPanelPasswordCallback.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSOpenPanel;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.InsecureLoginAlertController;
import ch.cyberduck.ui.cocoa.controller.LoginController;
import ch.cyberduck.ui.cocoa.controller.ProgressAlertController;
import ch.iterate.mountainduck.application.ModalPanelAlertRunner;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Rococoa;

public class ModalPanelLoginCallback extends ModalPanelPasswordCallback implements LoginCallback {
    private static final Logger log = LogManager.getLogger(ModalPanelLoginCallback.class.getName());

    private final Preferences preferences = PreferencesFactory.get();

    public ModalPanelLoginCallback() {
        //
    }

    public ModalPanelLoginCallback(final Controller controller) {
        //
    }

    @Override
    public Credentials prompt(final Host bookmark,
                              final String username, final String title,
                              final String reason, final LoginOptions options)
            throws LoginCanceledException {
        if (log.isInfoEnabled()) {
            log.info(String.format("Display login prompt for bookmark %s", bookmark));
        }
        final Credentials credentials = new Credentials(username);
        // The controller works on new Host(bookmark) carrying credentials. The method returns that
        // same credentials object once the panel closes with any code other than -1.
        final LoginController alert = new LoginController(new Host(bookmark).withCredentials(credentials), title, reason, options);
        // -1 is the runner's starting value. In the standalone case it is left in place when the
        // latch is released, for example by abort(), before any button callback runs.
        if (new ModalPanelAlertRunner().run(bookmark, alert) == -1) {
            throw new LoginCanceledException();
        }
        return credentials;
    }

    @Override
    public Local select(final Local identity) throws LoginCanceledException {
        final CountDownLatch signal = new CountDownLatch(1);
        final AtomicReference<Local> selected = new AtomicReference<>();
        new ProxyController().invoke(new DefaultMainAction() {
            @Override
            public void run() {
                // The panel is created and run inside the main-thread action, because AppKit
                // panels must be used on the main thread.
                final NSOpenPanel select = NSOpenPanel.openPanel();
                select.setCanChooseDirectories(false);
                select.setCanChooseFiles(true);
                select.setAllowsMultipleSelection(false);
                select.setMessage(LocaleFactory.localizedString("Select the private key in PEM or PuTTY format", "Credentials"));
                select.setPrompt(LocaleFactory.localizedString("Choose", "Localizable"));
                // 1 is the OK button
                if(select.runModal(
                        null == identity ? LocalFactory.get("~/.ssh").getAbsolute() : identity.getParent().getAbsolute(),
                        null == identity ? StringUtils.EMPTY : identity.getName()).intValue() == 1) {
                    // Multiple selection is off, so the last URL is the chosen file. An empty
                    // selection leaves selected null.
                    final NSObject filename = select.URLs().lastObject();
                    if(filename != null) {
                        final NSURL url = Rococoa.cast(filename, NSURL.class);
                        selected.set(LocalFactory.get(url.path()));
                    }
                }
                // Counted down on both the OK and the dismissed path, so the wait below ends
                // whether or not a file was chosen.
                signal.countDown();
            }
        }, true);
        Uninterruptibles.awaitUninterruptibly(signal);
        // A dismissed panel and an empty selection both surface as LoginCanceledException.
        if(null == selected.get()) {
            throw new LoginCanceledException();
        }
        return selected.get();
    }

    @Override
    public void warn(final Host bookmark,
                     final String title, final String message,
                     final String defaultButton, final String cancelButton,
                     final String preference) throws ConnectionCanceledException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Display insecure connection alert for %s", bookmark));
        }
        // Continue with insecure login strategy
        final AlertController alert = new InsecureLoginAlertController(
                title,
                message,
                defaultButton, cancelButton,
                bookmark.getProtocol(),
                StringUtils.isNotBlank(preference));
        // The suppression checkbox is offered only when the preference key is not blank. The
        // runner blocks until the alert closes.
        final int option = new ModalPanelAlertRunner().run(bookmark, alert);

        // A ticked suppression box stores true under the preference key, whichever button was
        // pressed.
        if (alert.isSuppressed()) {
            preferences.setProperty(preference, true);
        }
        switch(option) {
            // Only -1 aborts. Every other button returns normally, and the insecure connection
            // goes ahead.
            case -1:
                throw new LoginCanceledException();
        }
    }

    @Override
    public void await(final CountDownLatch signal, final Host bookmark, final String title, final String message) throws ConnectionCanceledException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Display progress alert for %s", bookmark));
        }
        // The alert holds the same signal the caller waits on.
        final ProgressAlertController alert = new ProgressAlertController(signal, title, message, bookmark.getProtocol());
        // Passing false keeps the window at its normal level instead of floating. Passing the
        // signal lets the runner return as soon as the caller counts it down, even if no button
        // was pressed.
        final int option = new ModalPanelAlertRunner(false).run(bookmark, alert, signal);

        switch(option) {
            // Only option 1 cancels the connection. Any other code returns normally, including -1
            // when the signal was released by finished work before a button was chosen.
            case 1:
                throw new ConnectionCanceledException();
        }
    }
}
