/*
 * Defines a local cache for a remote mount that also provides filesystem operations and cache
 * encryption. Implementations map remote paths to mount and local files, read and set attributes,
 * list entries, create placeholders and trash entries. They also report a cache Version and an
 * open or closed State, and static helpers find and trash a bookmark's cache directory.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public interface LocalCache<Inode> extends FilesystemOperations<Inode>, CacheEncryptor {
    Logger log = Logger.getLogger(LocalCache.class.getName());

    /**
     * Pairs a cache Type with a version number; equals and hashCode use both fields, so two
     * instances match only when type and number are equal.
     */
    class Version {
        public final Type type;
        public final int version;

        public Version(final Type type, final int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            // Comparing exact classes instead of using instanceof means a subclass instance never
            // equals a plain Version.
            if(o == null || this.getClass() != o.getClass()) {
                return false;
            }
            final Version that = (Version) o;
            return version == that.version && type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, version);
        }
    }

    enum Type {
        cleartext,
        encrypted
    }

    enum State {
        open,
        closed
    }

    Local getDirectory();

    Long getSize();

    LocalCache open(Path container) throws BackgroundException;

    void close() throws BackgroundException;

    Path toRemote(Path target);

    /**
     * @param remote Path to convert to local path
     * @return Local file path
     */
    Local toMount(Path remote);

    Local toLocal(Path remote);

    EnumSet<AbstractPath.Type> type(Local local);

    @Override
    PathAttributes getattr(Path file);

    PathAttributes getattr(Local local);

    void invalidate(Path remote);

    List<Local> list(Path remote) throws BackgroundException;

    void setattr(Local local, EnumSet<AbstractPath.Type> type, PathAttributes status) throws BackgroundException;

    void placeholder(Path remote, PathAttributes status) throws BackgroundException;

    void trash(Path remote) throws BackgroundException;

    LocalCache<Inode> withQuota(Quota.Space quota);

    Version version();

    State getState();

    /**
     * Moves the bookmark's cache directory to the trash only if it exists. An
     * AccessDeniedException from trashing is logged and swallowed, so callers are not told that
     * the directory remains.
     */
    static void cleanup(Host bookmark) {
        final Local cache = directory(bookmark);
        if(cache.exists()) {
            log.warn(String.format("Delete cache %s for bookmark %s", cache, bookmark));
            try {
                LocalTrashFactory.get().trash(cache);
            }
            catch(AccessDeniedException e) {
                log.warn(String.format("Ignore failure trashing cache directory %s", cache));
            }
        }
    }

    /**
     * Resolves the base directory from the fs.sync.cache.directory preference, with the
     * fs.sync.cache.directory.bookmark preference applied through withBookmark. It then adds the
     * bookmark's UUID as a child, so each bookmark gets its own cache subfolder.
     */
    static Local directory(Host bookmark) {
        return LocalFactory.get(
                LocalFactory.get(PreferencesFactory.get().getProperty("fs.sync.cache.directory"))
                        .withBookmark(PreferencesFactory.get().getProperty("fs.sync.cache.directory.bookmark")), bookmark.getUuid()
        );
    }
}
