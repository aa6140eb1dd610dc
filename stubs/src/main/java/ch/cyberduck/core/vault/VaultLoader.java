/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;

/**
 * Unlocks the vault in a folder
 */
public interface VaultLoader {
    Vault load(Session<?> session, Path directory) throws BackgroundException;
}
