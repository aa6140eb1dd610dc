/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.DefaultVaultProvider;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.vault.VaultCredentials;
import ch.cyberduck.core.vault.VaultVersion;

import java.text.MessageFormat;

/**
 * Creates a vault in a folder
 */
public class CreateVaultWorker extends Worker<Vault> {
    private final String region;
    private final Path directory;
    private final VaultCredentials passphrase;
    private final VaultVersion version;

    public CreateVaultWorker(final String region, final Path directory, final VaultCredentials passphrase, final VaultVersion version) {
        this.region = region;
        this.directory = directory;
        this.passphrase = passphrase;
        this.version = version;
    }

    /**
     * @return Unlocked vault
     */
    @Override
    public Vault run(final Session<?> session) throws BackgroundException {
        return new DefaultVaultProvider().provide(directory).create(session, region, passphrase, version);
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Making directory {0}", "Status"), directory.getName());
    }
}
