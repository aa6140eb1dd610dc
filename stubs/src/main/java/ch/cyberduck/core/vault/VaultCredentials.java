/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

import ch.cyberduck.core.Credentials;

/**
 * Passphrase of a vault
 */
public class VaultCredentials extends Credentials {

    public VaultCredentials(final String passphrase) {
        super(null, passphrase);
    }

    public VaultCredentials withSaved(final boolean saved) {
        this.setSaved(saved);
        return this;
    }
}
