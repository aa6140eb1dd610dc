/*
 * Creates a Cryptomator vault inside a selected directory of a mounted filesystem. It names the
 * new vault folder and prompts for a passphrase. It then hands the folder, the passphrase and the
 * callback to a vault-creating worker, run as a background action on the filesystem's pool.
 * Cancelling the prompt or giving a blank passphrase ends the method after logging. Neither path
 * reaches the worker, so the callback is not handed over.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginOptions;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultVersion;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemCreateVaultWorker;

import java.text.MessageFormat;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks for a passphrase and creates a new vault folder in the selected directory in the
 * background.
 */
public class PromptVaultService implements VaultService {
    private static final Logger log = LogManager.getLogger(PromptVaultService.class.getName());

    private final ProxyController controller;

    public PromptVaultService(final ProxyController controller) {
        this.controller = controller;
    }

    @Override
    public void create(final Filesystem filesystem, final Path selected, final Callback callback) {
        // The vault folder takes the default vault name of the bookmark when one is set.
        final String name = StringUtils.defaultIfBlank(HostPreferencesFactory.get(filesystem.getHost()).getProperty("cryptomator.vault.name.default"),
                LocaleFactory.localizedString("Vault", "Cryptomator"));
        // With selected at /Documents and no preference set, the folder is /Documents followed by
        // the localized Vault name. The path is only built here, not created.
        final Path directory = new Path(selected, name, EnumSet.of(Path.Type.directory));
        final Credentials passphrase;
        try {
            passphrase = PasswordCallbackFactory.get(controller).prompt(filesystem.getHost(),
                    LocaleFactory.localizedString("Create Vault", "Cryptomator"),
                    MessageFormat.format(LocaleFactory.localizedString("Provide a passphrase for the Cryptomator Vault {0}", "Cryptomator"), directory.getAbsolute()),
                    new LoginOptions());
        }
        catch(LoginCanceledException e) {
            log.debug("Canceled creating vault in {}", selected);
            return;
        }
        // A blank passphrase, empty or whitespace only, ends the request like a cancel, without
        // asking again.
        if(StringUtils.isBlank(passphrase.getPassword())) {
            log.warn("No passphrase for vault {}", directory);
            return;
        }
        // Whether the passphrase was saved in the prompt carries over to the vault credentials,
        // and the vault uses the default format version.
        controller.background(new WorkerBackgroundAction<>(controller, filesystem.getPool(),
                new FilesystemCreateVaultWorker(filesystem.getOperations(), null,
                        new VaultCredentials(passphrase.getPassword()).withSaved(passphrase.isSaved()),
                        directory, VaultVersion.DEFAULT, callback)));
    }
}
