/*
 * Builds a two-link blacklist chain from preferences: the first link covers temporary filenames
 * and the second covers metadata filenames. Each link is a regex blacklist over its configured
 * pattern list when its enable flag is true, and a disabled blacklist otherwise.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.preferences.PreferencesFactory;

public class DefaultFilesystemFilenameBlacklist extends FilesystemFilenameBlacklistChain {

    public DefaultFilesystemFilenameBlacklist() {
        // The enable flags are read once here, so the choice between a regex link and a disabled
        // link is fixed for the lifetime of the instance.
        super(PreferencesFactory.get().getBoolean("fs.filenames.temporary.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.temporary.regexp")) : new DisabledFilesystemFilenameBlacklist(),
                PreferencesFactory.get().getBoolean("fs.filenames.metadata.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.metadata.regexp")) : new DisabledFilesystemFilenameBlacklist()
        );
    }
}
