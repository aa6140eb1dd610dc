/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

/**
 * Format version of a new vault
 */
public final class VaultVersion {
    /**
     * Version written when none is chosen
     */
    public static final VaultVersion DEFAULT = new VaultVersion(8);

    private final int version;

    public VaultVersion(final int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
