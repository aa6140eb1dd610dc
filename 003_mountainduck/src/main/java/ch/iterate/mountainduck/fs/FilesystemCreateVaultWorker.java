/*
 * Creates a vault through the superclass, then stamps the current time as the access, creation and
 * modification dates of the vault home. cleanup first reports the home directory to the callback
 * and only then closes the vault, so the callback runs while the vault is still open. A null vault
 * skips both steps.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultVersion;
import ch.cyberduck.core.worker.CreateVaultWorker;
import ch.iterate.mountainduck.service.VaultService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemCreateVaultWorker extends CreateVaultWorker {
    private static final Logger log = LogManager.getLogger(FilesystemCreateVaultWorker.class.getName());

    /**
     * Used here only in toString.
     */
    private final FilesystemOperations<?> fs;
    private final VaultService.Callback callback;

    public FilesystemCreateVaultWorker(final FilesystemOperations<?> fs, final String region,
                                       final VaultCredentials passphrase,
                                       final Path directory, final VaultVersion metadata,
                                       final VaultService.Callback callback) {
        super(region, directory, passphrase, metadata);
        this.fs = fs;
        this.callback = callback;
    }

    @Override
    public Vault run(final Session<?> session) throws BackgroundException {
        final Vault vault = super.run(session);
        // A single timestamp is used, so all three dates on the home match exactly.
        final long time = System.currentTimeMillis();
        final Path target = vault.getHome();
        log.debug("Update creation date in attributes for {} to {}", target, time);
        target.attributes().setAccessedDate(time);
        target.attributes().setCreationDate(time);
        target.attributes().setModificationDate(time);
        return vault;
    }

    @Override
    public void cleanup(final Vault vault) {
        if(null != vault) {
            callback.done(vault.getHome());
            vault.close();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemCreateVaultWorker{");
        sb.append("fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
