/*
 * Holds shared matchers that answer whether a path or a bare name is listed. They are built once,
 * from preference values, when the interface is first initialized. Many constants are
 * RegexFilesystemFilenameBlacklist instances over preference lists. Several are combined with
 * FilesystemFilenameBlacklistChain, which reports a match as soon as any member matches. Because
 * these are static constants, the lists and enable flags read in these initializers are read only
 * once, so later preference changes do not reach these instances.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.PreferencesFactory;

public interface FilesystemFilenameBlacklist {

    boolean contains(Path file);

    boolean contains(String name);

    /**
     * Matches nothing in either form. It is the fallback used when an enable flag below is false
     * at initialization.
     */
    FilesystemFilenameBlacklist disabled = new FilesystemFilenameBlacklist() {
        @Override
        public boolean contains(final Path file) {
            return false;
        }

        @Override
        public boolean contains(final String name) {
            return false;
        }
    };

    FilesystemFilenameBlacklist lockowner = new PreferencesFilesystemFilenameBlacklist("fs.lock.enable",
        new RegexFilesystemFilenameBlacklist(PreferencesFactory.get().getList("fs.filenames.lockowner.regexp"))
    );

    /**
     * The enable flag is read once here. If it is false, system is the disabled matcher for as
     * long as the interface stays loaded.
     */
    FilesystemFilenameBlacklist system =
        PreferencesFactory.get().getBoolean("fs.filenames.blacklist.enable") ?
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.filenames.blacklist.regexp")
            ) : FilesystemFilenameBlacklist.disabled;

    FilesystemFilenameBlacklist extendedattributes =
        PreferencesFactory.get().getBoolean("fs.filenames.metadata.enable") ?
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.filenames.metadata.regexp")
            ) : FilesystemFilenameBlacklist.disabled;

    FilesystemFilenameBlacklist temporaryfolders =
        new RegexFilesystemFilenameBlacklist(
            PreferencesFactory.get().getList("fs.folders.temporary.regexp")
        );

    FilesystemFilenameBlacklist temporaryfilenames =
        PreferencesFactory.get().getBoolean("fs.filenames.temporary.enable") ?
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.filenames.temporary.regexp")
            ) : FilesystemFilenameBlacklist.disabled;

    /**
     * This refers only to fields declared above it. A qualified reference to a field declared
     * later would still compile but would see null during initialization, so keep this order when
     * moving constants.
     */
    FilesystemFilenameBlacklist temporary =
        new FilesystemFilenameBlacklistChain(
            FilesystemFilenameBlacklist.extendedattributes,
            FilesystemFilenameBlacklist.temporaryfilenames,
            FilesystemFilenameBlacklist.temporaryfolders
        );

    /**
     * Checks metadata names before system names. Each half may already be the disabled matcher
     * because of its own flag, and the blacklist enable key is also handed to the wrapper.
     */
    FilesystemFilenameBlacklist blacklist = new PreferencesFilesystemFilenameBlacklist("fs.filenames.blacklist.enable",
        new FilesystemFilenameBlacklistChain(
            FilesystemFilenameBlacklist.extendedattributes,
            FilesystemFilenameBlacklist.system
        )
    );

    /**
     * Documents being modified by applications
     */
    FilesystemFilenameBlacklist lockinitiators = new PreferencesFilesystemFilenameBlacklist("fs.lock.enable",
        new FilesystemFilenameBlacklistChain(
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.lock.filenames.regexp.microsoftoffice")
            ),
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.lock.filenames.regexp.microsoftaccess")
            ),
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.lock.filenames.regexp.openoffice")
            )
        )
    );

    FilesystemFilenameBlacklist skipmove =
        new PreferencesFilesystemFilenameBlacklist("fs.filenames.temporary.move.skip",
            new RegexFilesystemFilenameBlacklist(
                PreferencesFactory.get().getList("fs.filenames.temporary.move.regexp")
            )
        );

    FilesystemFilenameBlacklist nocache =
        new RegexFilesystemFilenameBlacklist(
            PreferencesFactory.get().getList("fs.filenames.nocache.regexp"));

    /**
     * A nested chain: a name matches if temporary (itself three matchers), lockowner or the
     * notification pattern list matches, tested in that order.
     */
    FilesystemFilenameBlacklist placeholdernotificationexclude = new FilesystemFilenameBlacklistChain(
        FilesystemFilenameBlacklist.temporary,
        FilesystemFilenameBlacklist.lockowner,
        new RegexFilesystemFilenameBlacklist(
            PreferencesFactory.get().getList("fs.sync.notification.placeholder.regexp"))
    );

    FilesystemFilenameBlacklist touchwhitelist =
        new RegexFilesystemFilenameBlacklist(
            PreferencesFactory.get().getList("fs.filenames.touch.whitelist.regexp"));
}
