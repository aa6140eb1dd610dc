/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.vault.VaultRegistry;

import java.text.MessageFormat;

/**
 * Locks the vault of a folder
 */
public class LockVaultWorker extends Worker<Path> {
    private final VaultRegistry registry;
    private final Path directory;

    public LockVaultWorker(final VaultRegistry registry, final Path directory) {
        this.registry = registry;
        this.directory = directory;
    }

    /**
     * @return Folder of the vault locked
     */
    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        final Path home = registry.close(directory);
        if(null == home) {
            throw new NotfoundException(MessageFormat.format(LocaleFactory.localizedString("No vault found in {0}", "Cryptomator"), directory.getName()));
        }
        return home;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Lock Vault {0}", "Cryptomator"), directory.getName());
    }
}
