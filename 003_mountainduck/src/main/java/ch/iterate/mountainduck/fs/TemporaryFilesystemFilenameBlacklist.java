/*
 * Builds a chain of three blacklists. Temporary-file patterns and metadata-file patterns are each
 * replaced by a blacklist that never matches when their enable preference is false.
 * Temporary-folder patterns have no switch. All preferences are read once, at construction.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.preferences.PreferencesFactory;

public class TemporaryFilesystemFilenameBlacklist extends FilesystemFilenameBlacklistChain {
    public TemporaryFilesystemFilenameBlacklist() {
        super(
                (PreferencesFactory.get().getBoolean("fs.filenames.temporary.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.temporary.regexp")) :
                        new DisabledFilesystemFilenameBlacklist()),
                (PreferencesFactory.get().getBoolean("fs.filenames.metadata.enable") ?
                        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.metadata.regexp")) :
                        new DisabledFilesystemFilenameBlacklist()),
                new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.folders.temporary.regexp"))
        );
    }
}
