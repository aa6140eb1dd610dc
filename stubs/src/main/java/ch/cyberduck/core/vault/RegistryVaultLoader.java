/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.DefaultVaultProvider;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;

/**
 * Unlocks a vault with the passphrase the user enters and keeps it in the registry
 */
public class RegistryVaultLoader implements VaultLoader {

    private final VaultRegistry registry;
    private final PasswordCallback prompt;

    public RegistryVaultLoader(final VaultRegistry registry, final PasswordCallback prompt) {
        this.registry = registry;
        this.prompt = prompt;
    }

    @Override
    public Vault load(final Session<?> session, final Path directory) throws BackgroundException {
        final Vault registered = registry.find(directory);
        if(null != registered && registered.getHome().equals(directory)) {
            return registered;
        }
        final Vault vault = new DefaultVaultProvider().provide(directory).load(session, prompt);
        registry.add(vault);
        return vault;
    }
}
