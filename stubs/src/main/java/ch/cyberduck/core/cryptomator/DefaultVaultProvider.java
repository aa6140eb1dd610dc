/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cryptomator;

import ch.cyberduck.core.Path;

/**
 * Vault implementation for folders, selected by the setting factory.vaultprovider.class
 */
public class DefaultVaultProvider {

    /**
     * @param directory Folder of the vault
     */
    public CryptoVault provide(final Path directory) {
        return new CryptoVault(directory);
    }
}
