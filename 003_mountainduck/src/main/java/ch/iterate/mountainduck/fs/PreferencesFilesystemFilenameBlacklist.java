/*
 * Wraps another filename blacklist behind a boolean preference. When the named property is off,
 * nothing is excluded; when it is on, each check goes to the wrapped blacklist.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

/**
 * Excludes if preference is set
 */
public class PreferencesFilesystemFilenameBlacklist implements FilesystemFilenameBlacklist {

    private final Preferences preferences = PreferencesFactory.get();

    private final String property;

    private final FilesystemFilenameBlacklist proxy;

    public PreferencesFilesystemFilenameBlacklist(final String property, final FilesystemFilenameBlacklist proxy) {
        this.property = property;
        this.proxy = proxy;
    }

    @Override
    public boolean contains(final Path file) {
        // The preference is read on every call, so changing it takes effect without rebuilding
        // this object.
        if(!preferences.getBoolean(property)) {
            return false;
        }
        return proxy.contains(file);
    }

    @Override
    public boolean contains(final String name) {
        if(!preferences.getBoolean(property)) {
            return false;
        }
        return proxy.contains(name);
    }
}
