/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

/**
 * Holder of the global settings
 */
public final class PreferencesFactory {

    private static Preferences preferences;

    private PreferencesFactory() {
    }

    /**
     * Make the given settings global and load them. Factories used while loading already see them.
     */
    public static synchronized void set(final Preferences p) {
        preferences = p;
        p.load();
    }

    /**
     * @return Global settings, a plain in-memory instance if none was set
     */
    public static synchronized Preferences get() {
        if(null == preferences) {
            set(new Preferences());
        }
        return preferences;
    }
}
