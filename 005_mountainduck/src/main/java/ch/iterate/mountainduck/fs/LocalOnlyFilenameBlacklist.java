/*
 * Builds the filename blacklist chain from preferences: three regex blacklists, for ignored names,
 * temporary files and metadata files, passed to the chain in that order.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.preferences.PreferencesFactory;

public class LocalOnlyFilenameBlacklist extends FilesystemFilenameBlacklistChain {

    /**
     * Each of the three toggles is read only when an instance is built, so preference changes
     * affect only instances built afterwards; an enabled blacklist takes its patterns from the
     * matching regexp list preference.
     */
    public LocalOnlyFilenameBlacklist() {
        // Fake blacklist (do not ignore anything) if the option is disabled.
        super(
                PreferencesFactory.get().getBoolean("fs.filenames.blacklist.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.blacklist.regexp")) : new DisabledFilesystemFilenameBlacklist(),
                PreferencesFactory.get().getBoolean("fs.filenames.temporary.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.temporary.regexp")) : new DisabledFilesystemFilenameBlacklist(),
                PreferencesFactory.get().getBoolean("fs.filenames.metadata.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.metadata.regexp")) : new DisabledFilesystemFilenameBlacklist()
        );
    }
}
