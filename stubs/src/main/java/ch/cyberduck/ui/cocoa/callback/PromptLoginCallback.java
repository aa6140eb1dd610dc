/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks for login credentials, warnings and private keys in sheets and panels of the controller.
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.binding.application.NSOpenPanel;
import ch.cyberduck.binding.application.SheetCallback;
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
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.InsecureLoginAlertController;
import ch.cyberduck.ui.cocoa.controller.LoginController;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.rococoa.Rococoa;

public class PromptLoginCallback extends PromptPasswordCallback implements LoginCallback {
    private final Controller controller;

    public PromptLoginCallback(final Controller controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public Credentials prompt(final Host bookmark, final String username, final String title, final String reason,
                              final LoginOptions options) throws LoginCanceledException {
        final Credentials credentials = new Credentials(username).withSaved(options.save);
        final LoginController sheet = new LoginController(new Host(bookmark).withCredentials(credentials), title, reason, options);
        if(SheetCallback.CANCEL_OPTION == this.alert(sheet)) {
            throw new LoginCanceledException();
        }
        return credentials;
    }

    @Override
    public void warn(final Host bookmark, final String title, final String message, final String defaultButton,
                     final String cancelButton, final String preference) throws ConnectionCanceledException {
        final InsecureLoginAlertController sheet = new InsecureLoginAlertController(title, message, defaultButton, cancelButton,
                bookmark.getProtocol(), StringUtils.isNotBlank(preference));
        final int option = this.alert(sheet);
        if(sheet.isSuppressed()) {
            PreferencesFactory.get().setProperty(preference, true);
        }
        if(SheetCallback.CANCEL_OPTION == option) {
            throw new LoginCanceledException();
        }
    }

    /**
     * Choose a private key file in an open panel
     */
    @Override
    public Local select(final Local identity) throws LoginCanceledException {
        final AtomicReference<Local> selected = new AtomicReference<>();
        controller.invoke(new DefaultMainAction() {
            @Override
            public void run() {
                final NSOpenPanel panel = NSOpenPanel.openPanel();
                panel.setCanChooseDirectories(false);
                panel.setCanChooseFiles(true);
                panel.setAllowsMultipleSelection(false);
                panel.setMessage(LocaleFactory.localizedString("Select the private key in PEM or PuTTY format", "Credentials"));
                if(panel.runModal(null == identity ? LocalFactory.get("~/.ssh").getAbsolute() : identity.getParent().getAbsolute(),
                        null == identity ? StringUtils.EMPTY : identity.getName()).intValue() == NSOpenPanel.NSModalResponseOK) {
                    final NSObject url = panel.URLs().lastObject();
                    if(null != url) {
                        selected.set(LocalFactory.get(Rococoa.cast(url, NSURL.class).path()));
                    }
                }
            }
        }, true);
        if(null == selected.get()) {
            throw new LoginCanceledException();
        }
        return selected.get();
    }
}
