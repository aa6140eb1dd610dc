/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;

/**
 * Encrypted folder
 */
public interface Vault {
    /**
     * @return Root folder of the vault
     */
    Path getHome();

    /**
     * @return True if the file is inside the vault
     */
    boolean contains(Path file);

    /**
     * Lock vault and forget its keys
     */
    void close();
}
