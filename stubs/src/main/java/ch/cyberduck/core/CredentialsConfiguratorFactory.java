/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Fills in credentials from the system configuration of a protocol. No such configuration is read on this machine, so
 * the bookmark keeps its credentials.
 */
public final class CredentialsConfiguratorFactory {

    private CredentialsConfiguratorFactory() {
    }

    public static CredentialsConfigurator get(final Protocol protocol) {
        return Host::getCredentials;
    }

    @FunctionalInterface
    public interface CredentialsConfigurator {
        Credentials configure(Host bookmark);
    }
}
