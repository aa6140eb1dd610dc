/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

import ch.cyberduck.core.PasswordCallback;

/**
 * Registry for unlocked vaults of a bookmark
 */
public final class VaultRegistryFactory {

    private VaultRegistryFactory() {
    }

    /**
     * @param prompt Asks for the passphrase of a vault to unlock
     */
    public static VaultRegistry get(final PasswordCallback prompt) {
        return new VaultRegistry(prompt);
    }
}
