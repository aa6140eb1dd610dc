/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Help for the default protocol of setting connection.protocol.default
 */
public final class ProviderHelpServiceFactory {

    private ProviderHelpServiceFactory() {
    }

    public static ProviderHelpService get() {
        return () -> new DefaultProviderHelpService().help(ProtocolFactory.get().forName(
                ch.cyberduck.core.preferences.PreferencesFactory.get().getProperty("connection.protocol.default")));
    }

    @FunctionalInterface
    public interface ProviderHelpService {
        /**
         * @return URL of the help page
         */
        String help();
    }
}
