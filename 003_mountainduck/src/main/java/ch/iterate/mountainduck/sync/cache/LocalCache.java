/*
 * Defines the contract for a bookmark's on-disk cache of remote paths. It extends the filesystem
 * callbacks with translation between a remote Path and its local file, local attribute and type
 * handling, placeholders, trash, and version and state queries. A cache is obtained through
 * open(workdir, directory) and released with close(), and getState reports which of the two
 * applies. The static directory helper derives where a bookmark's cache lives from host
 * preferences. EMPTY is a null object: it answers queries with neutral values and rejects
 * operations that need real storage with UnsupportedException.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface LocalCache<Inode> extends FilesystemCallbacks<Inode>, WorkdirRetrieval {
    /**
     * Interface fields are implicitly public static final, so every implementation that refers to
     * this logger shares one instance.
     */
    Logger log = LogManager.getLogger(LocalCache.class.getName());

    /**
     * Get directory of cache
     */
    Local getDirectory();

    /**
     * Narrows the inherited open to take the cache directory along with the working directory; the
     * result may be this same instance, as in EMPTY, or another object, as in LoggingLocalCache.
     */
    @Override
    FilesystemCallbacks<Inode> open(Path workdir, Local directory) throws BackgroundException;

    /**
     * Close cache and release underlying resources
     */
    @Override
    void close() throws BackgroundException;

    /**
     * Translate between local file path and remote file path
     */
    Path toRemote(Path workdir) throws NotfoundException;

    /**
     * Translate between remote file path to local file path
     */
    Local toLocal(Path workdir);

    /**
     * One overload takes a remote path and the next takes a local file; EMPTY answers both from
     * the argument's own type.
     */
    @Override
    EnumSet<AbstractPath.Type> type(Path workdir);

    EnumSet<AbstractPath.Type> type(Local target);

    /**
     * The default listing applies NullFilter, so no entry is filtered out. It ends in the
     * three-argument list, and because EMPTY throws there, this default throws for EMPTY too.
     */
    @Override
    default FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        return this.list(directory, listener, new NullFilter());
    }

    /**
     * Get file attributes for local file
     *
     * @param file Local representation
     * @return Attributes
     */
    PathAttributes getattr(Local file);

    /**
     * Walk local directory tree looking for file with name
     *
     * @param file     Target location of file
     * @param filename File name
     * @return File object
     */
    Path search(Path file, String filename) throws BackgroundException;

    @Override
    void invalidate(Path file);

    /**
     * Shortest setattr form, equivalent to the three-argument form with deletelocalonly false.
     */
    default void setattr(Path file, PathAttributes attributes) {
        this.setattr(file, attributes, false);
    }

    /**
     * Resolves the local file through toLocal before delegating to the four-argument form. In
     * EMPTY, toLocal returns null, so the target passed on is null and its no-op setattr ignores
     * it.
     */
    default void setattr(Path file, PathAttributes attributes, boolean deletelocalonly) {
        this.setattr(file, this.toLocal(file), attributes, deletelocalonly);
    }

    /**
     * Set attributes for local file
     *
     * @param file       File location
     * @param target     Local file to apply to
     * @param attributes File attributes
     */
    void setattr(Path file, Local target, PathAttributes attributes, boolean deletelocalonly);

    void settype(Path file, Local target);

    /**
     * Reports failure only through BackgroundException; EMPTY always throws UnsupportedException
     * here.
     */
    void placeholder(Path file, PathAttributes attributes) throws BackgroundException;

    Set<Path> trash(Path workdir) throws BackgroundException;

    /**
     * EMPTY returns null here, so the result cannot be assumed non-null.
     */
    Version version();

    State getState();

    /**
     * Immutable value pairing the cache type with an integer version. Two instances are equal only
     * when both the type and the number match: (encrypted, 2) equals another (encrypted, 2) but
     * not (cleartext, 2).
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
            // The getClass comparison means a subclass instance never equals a plain Version, even
            // with the same fields.
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            final Version version1 = (Version) o;
            return version == version1.version &&
                    type == version1.type;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the two fields that equals compares, so equal instances always
            // produce the same hash.
            return Objects.hash(type, version);
        }
    }

    enum Type {
        cleartext,
        encrypted
    }

    /**
     * Reported by getState; EMPTY stays closed even after open, because its open returns itself
     * without changing anything.
     */
    enum State {
        open,
        closed
    }

    /**
     * Builds the cache location from two host preferences. It takes the base path from
     * fs.sync.cache.directory, attaches the value of fs.sync.cache.directory.bookmark to it
     * through setBookmark, and then appends the bookmark's UUID as a child. Each bookmark
     * therefore gets its own subfolder: a base of /tmp/cache and a UUID of abc give
     * /tmp/cache/abc.
     */
    static Local directory(final Host bookmark) {
        return LocalFactory.get(LocalFactory.get(HostPreferencesFactory.get(bookmark).getProperty("fs.sync.cache.directory")).setBookmark(HostPreferencesFactory.get(bookmark).getProperty("fs.sync.cache.directory.bookmark")), bookmark.getUuid());
    }

    /**
     * Raw-typed null object with no directory, workdir or version. Query methods answer neutrally:
     * remote paths map to themselves, type and remote attributes come from the argument, local
     * attributes are PathAttributes.EMPTY, collections are empty, booleans are false and byte
     * counts are 0. Methods that would need real storage, such as listing, opening, creating,
     * locking, or reading or writing through a Local, throw UnsupportedException.
     */
    LocalCache EMPTY = new LocalCache() {
        @Override
        public Path getWorkdir() {
            return null;
        }

        @Override
        public Local getDirectory() {
            return null;
        }

        @Override
        public LocalCache open(final Path workdir, final Local directory) {
            // Returns itself, so opening the empty cache yields the same object, and getState
            // still reports closed.
            return this;
        }

        @Override
        public void close() {
            //
        }

        @Override
        public Path toRemote(final Path workdir) {
            return workdir;
        }

        @Override
        public Local toLocal(final Path workdir) {
            // No local counterpart exists, so callers translating a path through this cache
            // receive null.
            return null;
        }

        @Override
        public EnumSet<AbstractPath.Type> type(final Path workdir) {
            return workdir.getType();
        }

        @Override
        public EnumSet<AbstractPath.Type> type(final Local target) {
            return target.getType();
        }

        // Answers from the path's own attributes without any lookup.
        @Override
        public PathAttributes getattr(final Path workdir, final Flags flags) {
            return workdir.attributes();
        }

        @Override
        public PathAttributes getattr(final Local file) {
            return PathAttributes.EMPTY;
        }

        @Override
        public void invalidate(final Path workdir) {
            //
        }

        @Override
        public void setattr(final Path file, final Local target, final PathAttributes attributes, final boolean deletelocalonly) {
            //
        }

        @Override
        public void settype(final Path file, final Local target) {
            //
        }

        @Override
        public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Set<Path> trash(final Path workdir) {
            return Collections.emptySet();
        }

        @Override
        public Version version() {
            return null;
        }

        @Override
        public State getState() {
            return State.closed;
        }

        @Override
        public Path find(final Path file, final String filename, final Flags flags) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public MarkerBuffer buffer(final Path file) {
            return new NullBuffer();
        }

        @Override
        public void open(final Path file, final EnumSet flags, final Long allocate, final Application application) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public boolean contains(final Path file, final Mode flags) {
            // Reports every file as absent from the cache, whatever the mode.
            return false;
        }

        @Override
        public TransferStatus close(final Path file, final Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Object touch(final Path file) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public void truncate(final Path file, final long size) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Object mkdir(final Path directory) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Object symlink(final Path file, final Path target) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Map<Path, Path> rename(final Path file, final Path target) {
            // An empty map means no paths were moved; the call neither throws nor changes
            // anything.
            return Collections.emptyMap();
        }

        @Override
        public Set<Path> delete(final Path file, final boolean recursive) {
            // An empty set means nothing was deleted, even when recursive is true.
            return Collections.emptySet();
        }

        @Override
        public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter filter) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Path search(final Path file, final String filename) throws BackgroundException {
            throw new UnsupportedException();
        }

        // Both timestamp and permission updates report false, meaning nothing was applied.
        @Override
        public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) {
            return false;
        }

        @Override
        public boolean setattr(final Path file, final Permission permission) {
            return false;
        }

        // Returns 0 bytes read and leaves the buffer untouched.
        @Override
        public int read(final Path file, final byte[] buffer, final long offset, final int length) {
            return 0;
        }

        @Override
        public void read(final Path file, final Local target, final Application application, final StreamProgress status, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
            throw new UnsupportedException();
        }

        // Returns 0 bytes written; the buffer contents are ignored.
        @Override
        public int write(final Path file, final byte[] buffer, final int size, final long offset) {
            return 0;
        }

        @Override
        public void write(final Path file, final Local source, final Application application, final StreamProgress status, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Quota.Space quota(final Path workdir, final Flags flags) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public Object lock(final Path file) throws BackgroundException {
            throw new UnsupportedException();
        }

        @Override
        public void unlock(final Path file) throws BackgroundException {
            throw new UnsupportedException();
        }

        // Reports no lock holder for any file.
        @Override
        public String getLock(final Path file) {
            return null;
        }
    };
}
