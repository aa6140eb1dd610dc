/*
 * Verifies SSH host keys against the OpenSSH known-hosts file named by the ssh.knownhosts
 * preference, and asks the user whenever a key is unknown or has changed. Each prompt shows the
 * key's fingerprint and blocks on ModalPanelAlertRunner. Unknown-key prompts attach to the
 * bookmark's window when one exists, while changed-key prompts always open as their own window.
 * Declining throws ConnectionCanceledException; accepting passes the key and the alert's
 * suppression flag to allow.
 */
package ch.iterate.mountainduck.application.callback;

import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.sftp.SSHFingerprintGenerator;
import ch.cyberduck.core.sftp.openssh.OpenSSHHostKeyVerifier;
import ch.cyberduck.ui.cocoa.controller.ChangedHostKeyAlertController;
import ch.cyberduck.ui.cocoa.controller.UnknownHostKeyAlertController;
import ch.iterate.mountainduck.application.ModalPanelAlertRunner;

import java.security.PublicKey;

public final class ModalPanelHostKeyCallback extends OpenSSHHostKeyVerifier implements HostKeyCallback {
    public ModalPanelHostKeyCallback() {
        // The known-hosts file is combined with the bookmark stored under ssh.knownhosts.bookmark
        // before it is handed to the verifier.
        super(LocalFactory.get(PreferencesFactory.get().getProperty("ssh.knownhosts"))
                .withBookmark(PreferencesFactory.get().getProperty("ssh.knownhosts.bookmark")));
    }

    /**
     * Builds the same verifier as the no-argument constructor.
     */
    public ModalPanelHostKeyCallback(final Controller controller) {
        super(LocalFactory.get(PreferencesFactory.get().getProperty("ssh.knownhosts"))
                .withBookmark(PreferencesFactory.get().getProperty("ssh.knownhosts.bookmark")));
    }

    @Override
    protected boolean isUnknownKeyAccepted(final Host hostname, final PublicKey key)
            throws BackgroundException {
        final String fingerprint = new SSHFingerprintGenerator().fingerprint(key);
        final UnknownHostKeyAlertController alert = new UnknownHostKeyAlertController(hostname.getHostname(), fingerprint, key);
        // Passing the host lets the runner show the prompt as a sheet on that bookmark's window,
        // or as a standalone window when there is none.
        final int select = new ModalPanelAlertRunner().run(hostname, alert);
        switch(select) {
            // The cancel option means the prompt was aborted and the alternate option that the
            // user declined; both cancel the connection.
            case SheetCallback.CANCEL_OPTION:
            case SheetCallback.ALTERNATE_OPTION:
                throw new ConnectionCanceledException();
            case SheetCallback.DEFAULT_OPTION:
                this.allow(hostname, key, alert.isSuppressed());
                break;
        }
        // Any code other than cancel or alternate, including -1 from a standalone run released by
        // abort(), reaches here and returns true without calling allow.
        return true;
    }

    @Override
    protected boolean isChangedKeyAccepted(final Host hostname, final PublicKey key)
            throws BackgroundException {
        final String fingerprint = new SSHFingerprintGenerator().fingerprint(key);
        final ChangedHostKeyAlertController alert = new ChangedHostKeyAlertController(hostname.getHostname(), fingerprint, key);
        // No bookmark is passed, so this prompt always runs as its own floating window and is
        // closed through CloseCallback.close.
        final int select = new ModalPanelAlertRunner().run(alert);
        switch(select) {
            case SheetCallback.CANCEL_OPTION:
            case SheetCallback.ALTERNATE_OPTION:
                throw new ConnectionCanceledException();
            case SheetCallback.DEFAULT_OPTION:
                this.allow(hostname, key, alert.isSuppressed());
                break;
        }
        return true;
    }
}
