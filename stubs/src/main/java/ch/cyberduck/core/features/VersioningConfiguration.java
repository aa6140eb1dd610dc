/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

/**
 * Versioning settings of a container
 */
public class VersioningConfiguration {
    private final boolean enabled;

    public VersioningConfiguration() {
        this(false);
    }

    public VersioningConfiguration(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
